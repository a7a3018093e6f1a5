/*
 * Stand-in for the native fisheye library (libyuyan.so) behind com.zenratro.yuyan.ImageProc.
 */
#include <jni.h>
