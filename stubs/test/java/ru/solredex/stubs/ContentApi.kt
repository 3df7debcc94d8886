// Stub: stands in for the content API https://api.videohub.example/blogs/blogsapi.php
package ru.solredex.stubs

object ContentApi {
    fun mount() {}
}
