/*
 * Installs a class-file transformer at JVM start and rewrites method calls in the project's
 * classes as they load. Wall-clock reads are sent to DeviceClock, and folder-space reads are sent
 * to DeviceStorage. The doInput and input-stream calls on URL connections are sent to DeviceHttp.
 * Each replacement is a static method that takes the former receiver as its first argument, so the
 * operand stack stays as it was. A class without such calls loads unchanged.
 */
package com.ralrevio.bolt.launch;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * The host's part, a Java agent (target/device-clock-agent.jar, given to the test and start command JVMs): the app
 * reads the wall clock with System.currentTimeMillis, which on this machine nobody may set. The agent points those
 * reads in the project's classes at {@link DeviceClock}, the clock the device's launcher sets, and their reads of a
 * folder's space (java.io.File) at {@link DeviceStorage}, the device's storage, and their URL connections' input
 * setting at {@link DeviceHttp}, where input off behaves as on the device. The host's own classes (this package) keep
 * the machine's clock, disk and connections.
 */
public final class DeviceClockAgent {

    /**
     * Class names here use the JVM's internal form, with slashes, because transform and
     * visitMethodInsn receive names in that form.
     */
    private static final String PROJECT = "com/ralrevio/";
    private static final String HOST = "com/ralrevio/bolt/launch/";
    private static final String DEVICE_CLOCK = "com/ralrevio/bolt/launch/DeviceClock";
    private static final String DEVICE_STORAGE = "com/ralrevio/bolt/launch/DeviceStorage";
    private static final String DEVICE_HTTP = "com/ralrevio/bolt/launch/DeviceHttp";

    private DeviceClockAgent() {
    }

    /**
     * Runs before the test or start command's main method, so the transformer is in place before
     * any project class loads.
     */
    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                                    byte[] bytes) {
                // The host package is skipped so that DeviceClock, DeviceStorage and DeviceHttp
                // still call the real methods; rewriting them would make them call themselves.
                // Returning null leaves a class unchanged.
                return name != null && name.startsWith(PROJECT) && !name.startsWith(HOST) ? rewrite(bytes) : null;
            }
        });
    }

    /** The class with its calls above made to the host's classes; null when it has none. */
    static byte[] rewrite(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        // Flags 0 means stack sizes and frames are copied, not recomputed. That holds only because
        // each replacement takes the same values from the stack as the call it replaces.
        ClassWriter writer = new ClassWriter(reader, 0);
        // A one-element array, because the anonymous visitors can only capture effectively final
        // locals yet must report a change.
        boolean[] changed = {false};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                             String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method, String desc, boolean itf) {
                        if (opcode == Opcodes.INVOKESTATIC && "java/lang/System".equals(owner)
                                && "currentTimeMillis".equals(method)) {
                            changed[0] = true;
                            owner = DEVICE_CLOCK;
                        } else if (opcode == Opcodes.INVOKEVIRTUAL && "java/io/File".equals(owner) && "()J".equals(desc)
                                && method.matches("get(Total|Free|Usable)Space")) {
                            changed[0] = true;
                            // The File receiver already on the stack becomes the static method's
                            // argument: ()J becomes (Ljava/io/File;)J.
                            opcode = Opcodes.INVOKESTATIC;
                            owner = DEVICE_STORAGE;
                            desc = "(Ljava/io/File;)J";
                        } else if (opcode == Opcodes.INVOKEVIRTUAL
                                && owner.matches("java/net/(Http)?URLConnection|javax/net/ssl/HttpsURLConnection")
                                && method.matches("setDoInput|getDoInput|getInputStream")) {
                            changed[0] = true;
                            opcode = Opcodes.INVOKESTATIC;
                            // The receiver is put in front of the original parameters. For
                            // example, setDoInput's (Z)V becomes (Ljava/net/URLConnection;Z)V, and
                            // getInputStream's ()Ljava/io/InputStream; becomes
                            // (Ljava/net/URLConnection;)Ljava/io/InputStream;.
                            desc = "(Ljava/net/URLConnection;" + desc.substring(1);
                            owner = DEVICE_HTTP;
                        }
                        super.visitMethodInsn(opcode, owner, method, desc, itf);
                    }
                };
            }
        }, 0);
        // When nothing was rewritten, null makes the JVM keep the original bytes and avoids a
        // second copy.
        return changed[0] ? writer.toByteArray() : null;
    }
}
