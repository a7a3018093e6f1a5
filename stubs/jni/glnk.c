/*
 * Stand-in for the native glnk library (libglnk.so): the devices, the P2P and cloud servers and
 * the video decoder it talks to can't be had, so this plays their part on this machine.
 * See shared/DESIGN.md and the README.
 */
#include <jni.h>

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
