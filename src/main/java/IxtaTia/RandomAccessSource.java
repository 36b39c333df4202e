package IxtaTia;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * A file opened for reading at any position.
 */
class RandomAccessSource extends RandomAccessFile {
    public RandomAccessSource(File file) throws FileNotFoundException {
        // Mode "r" opens read-only; a missing file throws FileNotFoundException.
        super(file, "r");
    }
}
