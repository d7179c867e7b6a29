package ISPack.ISUtil;

/**
 * The image server's error codes, shared by its storage clients.
 */
public interface JPISErrors {
}
