package app.cloud

import software.amazon.awssdk.services.ecr.model.ImageDetail

// Orders images by push time, newest first.
class ImagePushedComparator : Comparator<ImageDetail> {
    /**
     * Arguments are swapped for descending order, and an image without a push time sorts last.
     */
    override fun compare(a: ImageDetail, b: ImageDetail): Int =
        compareValues(b.imagePushedAt(), a.imagePushedAt())
}
