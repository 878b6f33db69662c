package tr.gov.evnovia.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

public final class FileUtil {
    private FileUtil () {
        // private
    }

    /**
     * Returns null only when inputStream is null. Try-with-resources closes inputStream on exit. A
     * failed read or write removes the partial file and throws, so the caller reports a failure.
     */
    public static File writeFile(String path, ResponseBody response, InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }

        File file = new File(path);
        try (OutputStream outputStream = new FileOutputStream(file);
             InputStream input = inputStream) {
            byte[] buffer = new byte[1024];
            int len;
            long curr = 0;
            while ((len = input.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
                curr += len;
                // Share of the declared body length written so far. For example, 512 of 2048 bytes
                // gives 25. Multiplying before dividing keeps integer precision.
                long percent = (curr * 100) / response.contentLength();

                System.out.println("percent = " + percent);
            }
            outputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            throw e;
        }
        return file;
    }
}
