// Stand-in for an outside library's parser: feeds an input to a process.
package org.apache.tika.parser.external;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExternalParser {
    public static void b(Process process, InputStream in) throws IOException {
        try (OutputStream stdin = process.getOutputStream()) {
            in.transferTo(stdin);
        }
    }
}
