package com.evnemex.extensions.glide

import android.content.Context
import android.graphics.Bitmap

import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

import java.io.InputStream

/**
 * Glide module that registers the components needed to load encrypted files.
 */
@GlideModule
class MyAppGlideModule : AppGlideModule() {
    // Inject custom components to Glide
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // For loading CryptoFile -> InputStream
        registry.append(CryptoFile::class.java, InputStream::class.java, EncryptedFileLoaderFactory())

        // Specify a bitmap encoder for when we specify Glide > Bitmap output
        registry.prepend(Bitmap::class.java, ConcealBitmapEncoder())

        // For loading InputStream -> Bitmap
        registry.prepend("Bitmap", InputStream::class.java, Bitmap::class.java, EncryptedBitmapDecoder(glide))
    }

    // No extra options are applied to the builder
    override fun applyOptions(context: Context, builder: GlideBuilder) {
    }

    // Disable parsing of modules declared in the manifest
    override fun isManifestParsingEnabled(): Boolean {
        // With manifest parsing off, only the components registered in this module are added.
        return false
    }
}
