package vault.core.media.model

/** Kind of a picked or shared media item. */
enum class MediaType {
    /**
     * Only two kinds, so a when over the type needs no else branch.
     */
    IMAGE, VIDEO
}
