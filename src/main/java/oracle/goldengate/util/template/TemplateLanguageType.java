package oracle.goldengate.util.template;

/**
 * Supported template languages, recognised by the suffix of the template file name.
 */
public enum TemplateLanguageType {

    VELOCITY(".vm", "Velocity template (*.vm)");

    private final String suffix;
    private final String desc;

    TemplateLanguageType(String suffix, String desc) {
        this.suffix = suffix;
        this.desc = desc;
    }

    /**
     * @return description, naming the file suffix
     */
    public String getDesc() {
        return desc;
    }

    /**
     * @return true if this language handles the file, judged by its suffix (case-insensitive)
     */
    public boolean isValid(String fileName) {
        return fileName != null && fileName.toLowerCase().endsWith(suffix);
    }

    /**
     * @return true if any language handles the file
     */
    public static boolean isValidTemplate(String fileName) {
        for (TemplateLanguageType t : values()) {
            if (t.isValid(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a new engine for the template file, or null if no language handles it
     */
    public static TemplateLanguage getEngine(String templateFile) {
        if (VELOCITY.isValid(templateFile)) {
            return new VelocityTemplateLanguage(templateFile);
        }
        return null;
    }
}
