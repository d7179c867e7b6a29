package NSMS;

/**
 * The modes in which a storage client opens a document.
 */
public interface SMSfOpenMode {
}
