/*
 * Concatenates source files, in array order, into one target file as a background task, then
 * reports success or failure to an optional listener. onExecute overwrites the target and copies
 * each source through a 4096-byte buffer. It calls onFilesMerged only after the output is closed.
 * Any exception along the way, such as a missing source file, leads to onFail instead.
 */
package com.lannedor.market.download.downloader;

import com.lannedor.cando.common.task.Task;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileMergeTask extends Task {

    String[] sourceFilenames;
    String targetFilename;
    onFileMergeListener onFileMergedListener;

    public FileMergeTask(String[] sourceFilenames, String targetFilename, onFileMergeListener onFileMergedListener) {
        this.sourceFilenames = sourceFilenames;
        this.targetFilename = targetFilename;
        this.onFileMergedListener = onFileMergedListener;
    }

    @Override
    public void onExecute() {

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {

            File targetFile = new File(targetFilename);
            // Opening with append set to false truncates any earlier target, so a rerun leaves no
            // stale bytes after the merged data.
            outputStream = new BufferedOutputStream(new FileOutputStream(targetFile, false));

            byte[] buffer = new byte[4096];

            // Sources are written in array order, so index 0 must hold the first bytes of the
            // result.
            for (int index = 0; index < sourceFilenames.length; index++) {

                // Each source is closed after it is copied; only the stream open when an exception
                // hits is left for the finally block.
                inputStream = new BufferedInputStream(new FileInputStream(new File(sourceFilenames[index])));

                while (true) {

                    int count = inputStream.read(buffer);

                    if (count == -1)
                        break;

                    outputStream.write(buffer, 0, count);
                }

                inputStream.close();
            }

            outputStream.close();

            if (onFileMergedListener != null)
                onFileMergedListener.onFilesMerged();

        } catch (Exception e) {

            e.printStackTrace();

            if (onFileMergedListener != null)
                onFileMergedListener.onFail();

        } finally {

            // Close errors here are swallowed, so they never turn a reported success into a
            // failure.
            try {
                if (outputStream != null)
                    outputStream.close();

                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                // errors while closing are ignored
            }
        }
    }

    public interface onFileMergeListener {

        void onFilesMerged();

        void onFail();
    }
}
