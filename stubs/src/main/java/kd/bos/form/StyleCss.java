// Stand-in for the platform class kd.bos.form.StyleCss: the inline size of a shown form.
package kd.bos.form;

public class StyleCss {

    private String height;
    private String width;

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
