package mibevan.linksaver;

/**
 * The app's settings. NewFileDetection constructs it and calls no member.
 */
public class Setting {
}
