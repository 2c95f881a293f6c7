package solrafen.frameworks.httpclient;

/**
 * Marks the classes that work with the "x-asp-" attributes of an HttpContext.
 */
public interface AsHttpCtxConstants {
}
