/*
 * Stand-in for OpenCV 3's Android native library (libopencv_java3.so), which cannot be had here.
 * ImageManager only loads it; nothing of it is called, so the library is empty.
 */
int opencv_java3_stand_in;
