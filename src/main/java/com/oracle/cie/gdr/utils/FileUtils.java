package com.oracle.cie.gdr.utils;

import com.oracle.cie.gdr.nio.NioHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

public class FileUtils {

    public static void appendContents(File sourceFile, File destFile) throws IOException {
        appendContents(NioHelper.getInstance().getPath(sourceFile), NioHelper.getInstance().getPath(destFile));
    }

    public static void appendContents(Path sourcePath, Path destPath) throws IOException {
        FileChannel fcOut = null;
        // Opened before the try, so a failure here leaves nothing to close.
        final FileChannel fcIn = FileChannel.open(sourcePath, StandardOpenOption.READ);
        try {
            // Parent directories are created only when the destination does not exist yet.
            if (!Files.exists(destPath)) {
                final Path parent = destPath.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
            }
            final Set<StandardOpenOption> options = new HashSet<>();
            options.add(StandardOpenOption.CREATE);
            options.add(StandardOpenOption.APPEND);
            fcOut = FileChannel.open(destPath, options);

            ByteBuffer buffer = ByteBuffer.allocate(16 * 1024);
            while (fcIn.read(buffer) != -1) {
                buffer.flip();
                fcOut.write(buffer);
                // compact keeps any bytes a partial write left behind, so they are written before
                // the next read's data.
                buffer.compact();
            }
            // After end of input, this drains whatever compact retained.
            buffer.flip();
            while (buffer.hasRemaining()) {
                fcOut.write(buffer);
            }
        } finally {
            if (fcIn != null) {
                fcIn.close();
            }
            if (fcOut != null) {
                fcOut.close();
            }
        }
    }

    /**
     * Returns a formatted path by replacing path separators (\ and /) with the system
     * defined path separator
     * @param originalPath
     * @return new formatted path
     */
    public static String formatPath(String originalPath) {
        // For example, "a\b/c" becomes "a/b/c" on Unix.
        String newPath = originalPath.replace("\\", File.separator);
        newPath = newPath.replace("/", File.separator);
        return newPath;
    }

    /**
     * This method accepts a File object and checks if it is empty
     * @param directory The File object to be checked
     * @return True if the directory is empty or does not exist, otherwise false
     */
    public static boolean isDirectoryEmpty(File directory) throws IOException {
        return isDirectoryEmpty(NioHelper.getInstance().getPath(directory));
    }

    /**
     * This method accepts a Path object and checks if it is empty
     * @param directory The Path object to be checked
     * @return True if the directory is empty or does not exist, otherwise false
     */
    public static boolean isDirectoryEmpty(Path directory) throws IOException {
        // A null directory yields false, not empty.
        boolean empty = false;

        if (directory != null) {

            if (!Files.exists(directory)) {
                empty = true;
            } else {

                // A regular file makes newDirectoryStream throw NotDirectoryException.
                try (final DirectoryStream<Path> ds = Files.newDirectoryStream(directory);) {
                    if (!ds.iterator().hasNext()) {
                        empty = true;
                    }
                }
            }
        }

        return empty;
    }

    /**
     * This methods removes the extension of a file name passed as a File.
     * If no extension is found, the complete file name is returned.
     *
     * @param file
     *            File for which the extension need to be removed.
     * @return file name
     */
    public static String removeExtension(File file) {
        String fileName = null;
        if (file != null) {
            fileName = file.getName();
            // Only the last extension is removed: "a.tar.gz" gives "a.tar", and ".profile" gives
            // "".
            int index = fileName.lastIndexOf(".");
            if (index != -1) {
                fileName = fileName.substring(0, index);
            }
        }
        return fileName;
    }

    /**
     * Returns a formatted path by replacing path separators (\ and /) with the
     * given separator
     * @param originalPath
     * @param separator
     * @return new formatted path
     */
    public static String formatPath(String originalPath, String separator) {
        String newPath = originalPath.replace("\\", separator);
        newPath = newPath.replace("/", separator);
        return newPath;
    }

    /**
     * This method searches a file for content containing some string
     * @param filePath - full file path of the file to be searched
     * @param content - content string to be searched in the file
     * @return - returns true if content string is found in the file
     */
    public static boolean findContents(String filePath, String content) {

        BufferedReader reader = null;
        File file = null;
        String cntntLine = "";

        try {
            file = new File(filePath);
            reader = new BufferedReader(new FileReader(file));
            // Matching is per line, so content containing a line break never matches. FileReader
            // uses the platform default charset.
            while((cntntLine = reader.readLine()) != null) {
                if (cntntLine.contains(content)) {
                    reader.close();
                    return true;
                }
            }
            reader.close();
        }  catch (FileNotFoundException fnForm) {
            fnForm.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return false;
    }

}
