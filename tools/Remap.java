/*
 * Reads the jar named by the first argument entry by entry and writes the second, passing class
 * files through ASM's ClassRemapper with the prefix-stripping remapper and copying every other
 * entry byte for byte.
 */
import java.io.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/** Copies a Kotlin compiler plugin jar built for the embeddable compiler, renaming
 *  org/jetbrains/kotlin/com/intellij/ to com/intellij/ so that the plain compiler loads it. */
public class Remap {
    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override public String map(String name) {
                // For example, org/jetbrains/kotlin/com/intellij/psi/PsiElement maps to
                // com/intellij/psi/PsiElement; names outside that prefix stay unchanged.
                return name.startsWith("org/jetbrains/kotlin/com/intellij/")
                        ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassWriter w = new ClassWriter(0);
                    new ClassReader(data).accept(new ClassRemapper(w, remapper), 0);
                    data = w.toByteArray();
                }
                // A fresh entry carries only the name, so sizes recorded for the original bytes
                // don't clash with the rewritten class.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
    }
}
