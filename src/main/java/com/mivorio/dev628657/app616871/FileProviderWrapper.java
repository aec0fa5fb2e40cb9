/*
 * Subclasses the support library's FileProvider and adds no members or overrides of its own.
 */
package com.mivorio.dev628657.app616871;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
