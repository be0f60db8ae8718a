// Stand-in for a renamed zip library's zip file class: a thin class over
// net.lingala.zip4j.core.ZipFile (net.lingala.zip4j:zip4j:1.3.3).
package E2;

import java.io.File;

import K2.l_2;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class c_2 extends ZipFile {
    public c_2(File zipFile) throws ZipException {
        super(zipFile);
    }

    /** addFile: adds one file with the given parameters. */
    public void d(File file, l_2 parameters) throws ZipException {
        addFile(file, parameters);
    }
}
