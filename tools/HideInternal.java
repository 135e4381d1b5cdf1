import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import jdk.internal.org.objectweb.asm.ClassReader;
import jdk.internal.org.objectweb.asm.ClassVisitor;
import jdk.internal.org.objectweb.asm.ClassWriter;
import jdk.internal.org.objectweb.asm.MethodVisitor;
import jdk.internal.org.objectweb.asm.Opcodes;

/**
 * Build step: android-all is Android's implementation, so it shows internal members that the
 * public SDK hides. Context's internal getUserId() clashes with the app's own getUserId(), so for
 * compiling, Context and ContextWrapper are copied into the class folder without it (the tests run
 * on android-all's own classes). Arguments: the android-all jar, the output folder.
 */
public class HideInternal {
    public static void main(String[] args) throws Exception {
        try (FileSystem jar = FileSystems.newFileSystem(Path.of(args[0]))) {
            for (String name : new String[]{"android/content/Context.class", "android/content/ContextWrapper.class"}) {
                // Flags 0 skip recomputing frames and stack sizes; dropping a whole method leaves
                // the others valid as read.
                ClassWriter writer = new ClassWriter(0);
                new ClassReader(Files.readAllBytes(jar.getPath(name))).accept(new ClassVisitor(Opcodes.ASM8, writer) {
                    @Override
                    public MethodVisitor visitMethod(int access, String method, String desc, String sig, String[] exceptions) {
                        // Returning null drops the method; descriptor "()I" removes only the
                        // no-argument int form.
                        return method.equals("getUserId") && desc.equals("()I") ? null
                                : super.visitMethod(access, method, desc, sig, exceptions);
                    }
                }, 0);
                Path out = Path.of(args[1], name);
                // Output keeps the android/content package path.
                Files.createDirectories(out.getParent());
                Files.write(out, writer.toByteArray());
            }
        }
    }
}
