package app.push;

public abstract class ResourceIds {
    /**
     * Public static and not final, so these values can be reassigned.
     */
    public static int labelRes = 2131951851;
    public static int hintRes = 2131951852;
}
