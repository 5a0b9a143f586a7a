package app.browser;

/**
 * The owner a RecordData entry refers to. RecordData only holds the reference and calls nothing on
 * it, so the type has no members.
 */
final class RecordOwner {
}
