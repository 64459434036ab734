/*
 * Stand-in for the terminal's serial port driver, libserialportprinter (not available off the
 * terminal). It gives SerialPort its two JNI calls: open() opens the named device file for reading
 * and writing (a tty is put in raw mode at the asked baud rate) and returns it as a
 * java.io.FileDescriptor; close() closes the port that open() gave.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static int port_fd = -1;

static speed_t to_speed(jint baud)
{
    switch (baud) {
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 230400: return B230400;
    default: return B115200;
    }
}

JNIEXPORT jobject JNICALL
Java_rego_printlib_printdeviceorganizer_interacion_SerialPort_open(JNIEnv *env, jclass cls,
        jstring path, jint baudrate, jint flags, jint hw_control)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0)
        return NULL;

    struct termios cfg;
    if (isatty(fd) && tcgetattr(fd, &cfg) == 0) {
        cfmakeraw(&cfg);
        cfsetispeed(&cfg, to_speed(baudrate));
        cfsetospeed(&cfg, to_speed(baudrate));
        if (hw_control == 1)
            cfg.c_cflag |= CRTSCTS;
        else
            cfg.c_cflag &= ~CRTSCTS;
        tcsetattr(fd, TCSANOW, &cfg);
    }
    port_fd = fd;

    jclass fd_class = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID init = (*env)->GetMethodID(env, fd_class, "<init>", "()V");
    jfieldID fd_field = (*env)->GetFieldID(env, fd_class, "fd", "I");
    jobject descriptor = (*env)->NewObject(env, fd_class, init);
    (*env)->SetIntField(env, descriptor, fd_field, fd);
    return descriptor;
}

JNIEXPORT void JNICALL
Java_rego_printlib_printdeviceorganizer_interacion_SerialPort_close(JNIEnv *env, jclass cls)
{
    if (port_fd >= 0) {
        close(port_fd);
        port_fd = -1;
    }
}
