package ISPack.ISUtil;

/**
 * The image server's constants, shared by its storage clients.
 */
public interface JPISConstants {
}
