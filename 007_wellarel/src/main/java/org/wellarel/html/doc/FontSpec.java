package org.wellarel.html.doc;

/**
 * Named font specification.
 *
 */
public class FontSpec {

    private String name;
    private boolean underlined;
    private boolean overlined;
    private boolean visible;
    private boolean hidden;
    private boolean bold;
    private boolean strikeThrough;

    /**
     * The parametric constructor.
     *
     * @param name          font name
     * @param underlined    underlining flag
     * @param overlined     overlining flag
     * @param visible       visibility flag
     * @param hidden        hiddenness flag
     * @param strikeThrough strikethrough flag
     * @param bold          boldness flag
     */
    public FontSpec(String name, int underlined, int overlined, int visible, int hidden, int strikeThrough, int bold) {
        this.name = name;
        // Only the value 1 sets a flag. Any other number, e.g. 2, leaves it false.
        this.underlined = (underlined == 1);
        this.overlined = (overlined == 1);
        this.visible = (visible == 1);
        this.hidden = (hidden == 1);
        this.strikeThrough = (strikeThrough == 1);
        this.bold = (bold == 1);
    }

    /**
     * Gets (and creates if necessary) a FontSpec.
     *
     * @param name font name
     * @return instance
     */
    public static FontSpec getOrCreate(String name) {
        // The registry is static and shared. A missing name is created once, visible and with all
        // other flags off.
        FontSpec fs = (FontSpec) StyleRegistry.fontSpecs.get(name);
        if (fs == null) {
            fs = new FontSpec(name, 0, 0, 1, 0, 0, 0);
            StyleRegistry.fontSpecs.put(name, fs);
        }
        return fs;
    }

    /**
     * The toString override to exhibit name.
     *
     * @return the name string.
     */
    public String toString() {
        return name;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public boolean isOverlined() {
        return overlined;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isStrikeThrough() {
        return strikeThrough;
    }

    public boolean isBold() {
        return bold;
    }
}
