// Stand-in for the platform class kd.bos.form.StyleCss.
package kd.bos.form;

public class StyleCss {

    /**
     * No-op, unlike the platform.
     */
    public void setHeight(String height) {
    }

    public void setWidth(String width) {
    }
}
