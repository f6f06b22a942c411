// Stand-in for the platform class kd.bos.form.OpenStyle.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /**
     * Ignored here, unlike the platform.
     */
    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }
}
