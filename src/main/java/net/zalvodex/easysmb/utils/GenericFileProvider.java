/*
 * A FileProvider subclass that adds no behavior of its own.
 */
package net.zalvodex.easysmb.utils;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
