/*
 * Stand-in for zip4j's ZipFile (net.lingala.zip4j.core.ZipFile): holds a real zip4j 1.3.2
 * ZipFile and hands every call on to it; a ZipException comes out as net.a.a.c.a_2.
 */
package net.a.a.a;

import java.io.File;
import java.util.ArrayList;

import net.a.a.c.a_2;
import net.a.a.e.l;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class c_2 {

    private final ZipFile zip;

    public c_2(String path) throws a_2 {
        try {
            zip = new ZipFile(path);
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }

    /** setRunInThread */
    public void a(boolean runInThread) {
        zip.setRunInThread(runInThread);
    }

    /** getProgressMonitor */
    public net.a.a.f.a_2 a() {
        return new net.a.a.f.a_2(zip.getProgressMonitor());
    }

    /** createZipFile(ArrayList, ZipParameters) */
    public void a(ArrayList<File> files, l params) throws a_2 {
        try {
            zip.createZipFile(files, params);
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }

    /** createZipFile(ArrayList, ZipParameters, split, splitLength) */
    public void a(ArrayList<File> files, l params, boolean split, long splitLength) throws a_2 {
        try {
            zip.createZipFile(files, params, split, splitLength);
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }

    /** createZipFileFromFolder */
    public void a(File folder, l params, boolean split, long splitLength) throws a_2 {
        try {
            zip.createZipFileFromFolder(folder, params, split, splitLength);
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }

    /** addFile */
    public void a(File file, l params) throws a_2 {
        try {
            zip.addFile(file, params);
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }

    /** addFolder */
    public void b(File folder, l params) throws a_2 {
        try {
            zip.addFolder(folder, params);
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }
}
