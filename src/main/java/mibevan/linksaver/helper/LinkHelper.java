package mibevan.linksaver.helper;

/**
 * Helper for saved links. LinkAdapter constructs it and calls no member.
 */
public class LinkHelper {
}
