/* Stand-in for the host platform's native add-in library com_1c_MobileHelperUI, which these
   machines don't have: it holds only MobileHelperUIClass's native NativeTrace(String), and writes
   the text to standard error. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_e1c_mobilehelperui_MobileHelperUIClass_NativeTrace(JNIEnv *env, jclass cls, jstring text)
{
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    fprintf(stderr, "%s\n", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}
