/*
 * Stand-in for the native sync engine libpfsengine, which can't be had.
 *
 * Defines every native method declared under com.teltaria.android.andred. Each one hands on to
 * the static method of the same name (without the leading '_') and descriptor in the Java
 * stand-in engine, pfsengine.Natives (stubs/pfsengine/java), which does the engine's work.
 * FindClass inside a native method resolves through the class loader of the class that declares
 * it, which is the loader that also holds the stand-in engine.
 */
#include <jni.h>

static jclass engine_class(JNIEnv *env)
{
    static jclass cls;
    if (cls == NULL) {
        jclass local = (*env)->FindClass(env, "pfsengine/Natives");
        if (local == NULL) {
            return NULL;
        }
        cls = (*env)->NewGlobalRef(env, local);
        (*env)->DeleteLocalRef(env, local);
    }
    return cls;
}

static jmethodID engine_method(JNIEnv *env, const char *name, const char *sig)
{
    jclass cls = engine_class(env);
    return cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, name, sig);
}

/* Each call site looks its method up once; a failed lookup leaves the pending Java exception. */
#define LOOKUP(name, sig) \
    static jmethodID m; \
    if (m == NULL) m = engine_method(env, name, sig)

#define FORWARD_OBJECT(type, name, sig, ...) \
    LOOKUP(name, sig); \
    return m == NULL ? NULL : (type) (*env)->CallStaticObjectMethod(env, engine_class(env), m, ##__VA_ARGS__)

#define FORWARD_INT(type, name, sig, ...) \
    LOOKUP(name, sig); \
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, engine_class(env), m, ##__VA_ARGS__)

#define FORWARD_BOOLEAN(type, name, sig, ...) \
    LOOKUP(name, sig); \
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, engine_class(env), m, ##__VA_ARGS__)

#define FORWARD_VOID(name, sig, ...) \
    LOOKUP(name, sig); \
    if (m != NULL) (*env)->CallStaticVoidMethod(env, engine_class(env), m, ##__VA_ARGS__)

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_ISessionController__1checkSession(JNIEnv *env, jobject self, jint a0, jobject a1)
{
    FORWARD_OBJECT(jobject, "checkSession", "(ILcom/teltaria/android/andred/jni/enums/SessionState;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_ISessionController__1getSessionProgress(JNIEnv *env, jobject self, jint a0, jobject a1)
{
    FORWARD_OBJECT(jobject, "getSessionProgress", "(ILcom/teltaria/android/andred/jni/data/SessionProgress;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_ISessionController__1startSession(JNIEnv *env, jobject self, jint a0, jobject a1, jobject a2)
{
    FORWARD_OBJECT(jobject, "startSession", "(ILcom/teltaria/android/andred/jni/data/SyncParam;[Lcom/teltaria/android/andred/jni/data/SyncProfile;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_ISessionController__1stopSession(JNIEnv *env, jobject self, jint a0, jobject a1)
{
    FORWARD_OBJECT(jobject, "stopSession", "(ILcom/teltaria/android/andred/jni/enums/StopType;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_ISessionController__1pauseSession(JNIEnv *env, jobject self, jint a0, jobject a1)
{
    FORWARD_OBJECT(jobject, "pauseSession", "(ILcom/teltaria/android/andred/jni/enums/PauseType;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_ISessionController__1continueSession(JNIEnv *env, jobject self, jint a0)
{
    FORWARD_OBJECT(jobject, "continueSession", "(I)Lcom/teltaria/android/andred/jni/enums/Result;", a0);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_ISessionController__1overwriteDeviceId(JNIEnv *env, jobject self, jint a0, jobject a1)
{
    FORWARD_OBJECT(jobject, "overwriteDeviceId", "(ILjava/lang/String;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1);
}

JNIEXPORT jboolean JNICALL Java_com_teltaria_android_andred_jni_PFSEngineJNIWrapperProperties__1setCharsetByMIBEnum(JNIEnv *env, jclass cls, jint a0)
{
    FORWARD_BOOLEAN(jboolean, "setCharsetByMIBEnum", "(I)Z", a0);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1registerAddRecord(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3)
{
    FORWARD_OBJECT(jobject, "registerAddRecord", "(IILcom/teltaria/android/andred/jni/data/RecordSummary;Lcom/teltaria/android/andred/jni/enums/RegisterType;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1registerAddRecords(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3)
{
    FORWARD_OBJECT(jobject, "registerAddRecords", "(II[Lcom/teltaria/android/andred/jni/data/RecordSummary;Lcom/teltaria/android/andred/jni/data/IntOut;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1registerReplaceRecord(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3)
{
    FORWARD_OBJECT(jobject, "registerReplaceRecord", "(IILcom/teltaria/android/andred/jni/data/RecordSummary;Lcom/teltaria/android/andred/jni/enums/RegisterType;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1registerReplaceRecords(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3)
{
    FORWARD_OBJECT(jobject, "registerReplaceRecords", "(II[Lcom/teltaria/android/andred/jni/data/RecordSummary;Lcom/teltaria/android/andred/jni/data/IntOut;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1registerDeleteRecord(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3)
{
    FORWARD_OBJECT(jobject, "registerDeleteRecord", "(IILcom/teltaria/android/andred/jni/data/Luid;Lcom/teltaria/android/andred/jni/enums/RegisterType;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1registerDeleteRecords(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3)
{
    FORWARD_OBJECT(jobject, "registerDeleteRecords", "(II[Lcom/teltaria/android/andred/jni/data/Luid;Lcom/teltaria/android/andred/jni/data/IntOut;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1purgeRecord(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2)
{
    FORWARD_OBJECT(jobject, "purgeRecord", "(IILcom/teltaria/android/andred/jni/data/Luid;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1purgeRecords(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3)
{
    FORWARD_OBJECT(jobject, "purgeRecords", "(II[Lcom/teltaria/android/andred/jni/data/Luid;Lcom/teltaria/android/andred/jni/data/IntOut;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1resetDatastore(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3)
{
    FORWARD_OBJECT(jobject, "resetDatastore", "(IILcom/teltaria/android/andred/jni/data/PropertyConditionVec;Lcom/teltaria/android/andred/jni/enums/ResetType;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1registerResolveDuplication(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2)
{
    FORWARD_OBJECT(jobject, "registerResolveDuplication", "(IILcom/teltaria/android/andred/jni/data/ResolveDuplicationSummary;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1registerResolveDuplications(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3)
{
    FORWARD_OBJECT(jobject, "registerResolveDuplications", "(II[Lcom/teltaria/android/andred/jni/data/ResolveDuplicationSummary;Lcom/teltaria/android/andred/jni/data/IntOut;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1registerResolveCollision(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2)
{
    FORWARD_OBJECT(jobject, "registerResolveCollision", "(IILcom/teltaria/android/andred/jni/data/ResolveCollisionSummary;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1registerResolveCollisions(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3)
{
    FORWARD_OBJECT(jobject, "registerResolveCollisions", "(II[Lcom/teltaria/android/andred/jni/data/ResolveCollisionSummary;Lcom/teltaria/android/andred/jni/data/IntOut;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1registerResolveNotifiedDuplication(JNIEnv *env, jobject self, jint a0, jobject a1, jobject a2)
{
    FORWARD_OBJECT(jobject, "registerResolveNotifiedDuplication", "(ILcom/teltaria/android/andred/jni/data/FailedRegisterInfo;Lcom/teltaria/android/andred/jni/enums/ResolveDuplicationType;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1beginTransaction(JNIEnv *env, jobject self, jint a0)
{
    FORWARD_OBJECT(jobject, "beginTransaction", "(I)Lcom/teltaria/android/andred/jni/enums/Result;", a0);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1endTransaction(JNIEnv *env, jobject self, jint a0, jboolean a1)
{
    FORWARD_OBJECT(jobject, "endTransaction", "(IZ)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1);
}

JNIEXPORT void JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1resetRecords(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3, jboolean a4, jobject a5)
{
    FORWARD_VOID("resetRecords", "(II[Lcom/teltaria/android/andred/jni/data/Luid;Lcom/teltaria/android/andred/jni/enums/ResetType;ZLcom/teltaria/android/andred/jni/data/ResultVec;)V", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1updateLuid(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3)
{
    FORWARD_OBJECT(jobject, "updateLuid", "(IILcom/teltaria/android/andred/jni/data/Luid;Lcom/teltaria/android/andred/jni/data/Luid;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordChangeLogger__1finishedWriteRechdrs(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3, jobject a4, jboolean a5)
{
    FORWARD_OBJECT(jobject, "finishedWriteRechdrs", "(II[Lcom/teltaria/android/andred/jni/data/Luid;[Z[ZZ)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_com_teltaria_android_andred_jni_impl_RecordIOProviderImpl__1getJNIEnvPointer(JNIEnv *env, jobject self)
{
    FORWARD_INT(jint, "getJNIEnvPointer", "()I");
}

JNIEXPORT jint JNICALL Java_com_teltaria_android_andred_jni_impl_QueueListenerImpl__1getJNIEnvPointer(JNIEnv *env, jobject self)
{
    FORWARD_INT(jint, "getJNIEnvPointer", "()I");
}

JNIEXPORT jint JNICALL Java_com_teltaria_android_andred_jni_impl_SessionListenerImpl__1getJNIEnvPointer(JNIEnv *env, jobject self)
{
    FORWARD_INT(jint, "getJNIEnvPointer", "()I");
}

JNIEXPORT jint JNICALL Java_com_teltaria_android_andred_jni_impl_TransportProviderImpl__1getJNIEnvPointer(JNIEnv *env, jobject self)
{
    FORWARD_INT(jint, "getJNIEnvPointer", "()I");
}

JNIEXPORT void JNICALL Java_com_teltaria_android_andred_jni_data_PropertyValue__1setMaximumValue(JNIEnv *env, jclass cls, jobject a0, jobject a1)
{
    FORWARD_VOID("setMaximumValue", "(Lcom/teltaria/android/andred/jni/enums/PropertyType;Lcom/teltaria/android/andred/jni/data/PropertyValue;)V", a0, a1);
}

JNIEXPORT void JNICALL Java_com_teltaria_android_andred_jni_data_PropertyValue__1setMinimumValue(JNIEnv *env, jclass cls, jobject a0, jobject a1)
{
    FORWARD_VOID("setMinimumValue", "(Lcom/teltaria/android/andred/jni/enums/PropertyType;Lcom/teltaria/android/andred/jni/data/PropertyValue;)V", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_teltaria_android_andred_jni_WrenchManager__1createWrench(JNIEnv *env, jclass cls, jobject a0, jobject a1, jobject a2, jobject a3, jint a4, jobject a5)
{
    FORWARD_INT(jint, "createWrench", "(Lcom/teltaria/android/andred/jni/data/WrenchParam;[Lcom/teltaria/android/andred/jni/data/DataTypeInfo;[Lcom/teltaria/android/andred/jni/data/DatastoreInfo;Lcom/teltaria/android/andred/jni/IApplicationSpecific;ILcom/teltaria/android/andred/jni/data/WrenchResult;)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_WrenchManager__1driveWrench(JNIEnv *env, jclass cls, jint a0)
{
    FORWARD_OBJECT(jobject, "driveWrench", "(I)Lcom/teltaria/android/andred/jni/enums/Result;", a0);
}

JNIEXPORT void JNICALL Java_com_teltaria_android_andred_jni_WrenchManager__1disposeWrench(JNIEnv *env, jclass cls, jint a0)
{
    FORWARD_VOID("disposeWrench", "(I)V", a0);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_WrenchManager_getVersionString(JNIEnv *env, jclass cls)
{
    FORWARD_OBJECT(jobject, "getVersionString", "()Ljava/lang/String;");
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_WrenchManager_getRevisionString(JNIEnv *env, jclass cls)
{
    FORWARD_OBJECT(jobject, "getRevisionString", "()Ljava/lang/String;");
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordIOHandler__1ackRemoveRecords(JNIEnv *env, jobject self, jint a0, jobject a1, jobject a2)
{
    FORWARD_OBJECT(jobject, "ackRemoveRecords", "(ILcom/teltaria/android/andred/jni/data/RequestToken;[Lcom/teltaria/android/andred/jni/data/RemoveRecordResponse;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordIOHandler__1ackAllocateRecords(JNIEnv *env, jobject self, jint a0, jobject a1, jobject a2)
{
    FORWARD_OBJECT(jobject, "ackAllocateRecords", "(ILcom/teltaria/android/andred/jni/data/RequestToken;[Lcom/teltaria/android/andred/jni/data/AllocateRecordResponse;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordIOHandler__1ackResolveDuplication(JNIEnv *env, jobject self, jint a0, jobject a1, jobject a2)
{
    FORWARD_OBJECT(jobject, "ackResolveDuplication", "(ILcom/teltaria/android/andred/jni/data/RequestToken;Lcom/teltaria/android/andred/jni/data/ResolveDuplicationResponse;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordIOHandler__1ackResolveCollision(JNIEnv *env, jobject self, jint a0, jobject a1, jobject a2)
{
    FORWARD_OBJECT(jobject, "ackResolveCollision", "(ILcom/teltaria/android/andred/jni/data/RequestToken;Lcom/teltaria/android/andred/jni/data/ResolveCollisionResponse;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordIOHandler__1ackWriteRechdr(JNIEnv *env, jobject self, jint a0, jobject a1, jobject a2)
{
    FORWARD_OBJECT(jobject, "ackWriteRechdr", "(ILcom/teltaria/android/andred/jni/data/RequestToken;Lcom/teltaria/android/andred/jni/data/WriteRechdrResponse;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordIOHandler__1ackWriteRecbody(JNIEnv *env, jobject self, jint a0, jobject a1, jobject a2)
{
    FORWARD_OBJECT(jobject, "ackWriteRecbody", "(ILcom/teltaria/android/andred/jni/data/RequestToken;Lcom/teltaria/android/andred/jni/data/WriteRecbodyResponse;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordIOHandler__1ackReadRecbody(JNIEnv *env, jobject self, jint a0, jobject a1, jobject a2)
{
    FORWARD_OBJECT(jobject, "ackReadRecbody", "(ILcom/teltaria/android/andred/jni/data/RequestToken;Lcom/teltaria/android/andred/jni/data/ReadRecbodyResponse;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordIOHandler__1ackRemoveAllRecords(JNIEnv *env, jobject self, jint a0, jobject a1, jobject a2)
{
    FORWARD_OBJECT(jobject, "ackRemoveAllRecords", "(ILcom/teltaria/android/andred/jni/data/RequestToken;Lcom/teltaria/android/andred/jni/enums/Result;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordStateProvider__1checkRecord(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3, jobject a4)
{
    FORWARD_OBJECT(jobject, "checkRecord", "(IILcom/teltaria/android/andred/jni/data/Luid;[ILcom/teltaria/android/andred/jni/data/RecordStatus;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3, a4);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordStateProvider__1checkRecords(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3, jobject a4)
{
    FORWARD_OBJECT(jobject, "checkRecords", "(II[Lcom/teltaria/android/andred/jni/data/Luid;[ILcom/teltaria/android/andred/jni/data/RecordStatusVec;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3, a4);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordStateProvider__1checkRecordsByFilter(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3, jobject a4, jobject a5)
{
    FORWARD_OBJECT(jobject, "checkRecordsByFilter", "(IILcom/teltaria/android/andred/jni/data/PropertyRecordFilter;Lcom/teltaria/android/andred/jni/enums/MatchType;[ILcom/teltaria/android/andred/jni/data/RecordStatusVec;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordStateProvider__1checkDatastore(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3, jobject a4, jobject a5)
{
    FORWARD_OBJECT(jobject, "checkDatastore", "(IILcom/teltaria/android/andred/jni/data/PropertyRecordFilter;Lcom/teltaria/android/andred/jni/enums/MatchType;Lcom/teltaria/android/andred/jni/enums/CheckType;Lcom/teltaria/android/andred/jni/data/DatastoreStatus;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT void JNICALL Java_com_teltaria_android_andred_jni_IRecordStateProvider__1getServerRecordUris(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3, jobject a4)
{
    FORWARD_VOID("getServerRecordUris", "(II[Lcom/teltaria/android/andred/jni/data/Luid;Lcom/teltaria/android/andred/jni/data/ResultVec;Lcom/teltaria/android/andred/jni/data/StringOptVec;)V", a0, a1, a2, a3, a4);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_IRecordStateProvider__1getIndexedPropertyValueInfoVec(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jobject a3, jobject a4)
{
    FORWARD_OBJECT(jobject, "getIndexedPropertyValueInfoVec", "(IILcom/teltaria/android/andred/jni/data/Luid;[ILcom/teltaria/android/andred/jni/data/IndexedPropertyValueInfoVec;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_teltaria_android_andred_jni_WrenchStorageManager__1createFileStorage(JNIEnv *env, jclass cls, jobject a0, jobject a1, jobject a2, jobject a3)
{
    FORWARD_INT(jint, "createFileStorage", "(Ljava/lang/String;Ljava/lang/String;Lcom/teltaria/android/andred/jni/data/WrenchResult;Lcom/teltaria/android/andred/jni/data/BooleanHolder;)I", a0, a1, a2, a3);
}

JNIEXPORT void JNICALL Java_com_teltaria_android_andred_jni_WrenchStorageManager__1disposeStorage(JNIEnv *env, jclass cls, jint a0)
{
    FORWARD_VOID("disposeStorage", "(I)V", a0);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_ITransportHandler__1ackSendReqmsg(JNIEnv *env, jobject self, jint a0, jobject a1, jobject a2, jobject a3)
{
    FORWARD_OBJECT(jobject, "ackSendReqmsg", "(ILcom/teltaria/android/andred/jni/data/RequestToken;Lcom/teltaria/android/andred/jni/enums/TransportResult;Lcom/teltaria/android/andred/jni/data/RespmsgToken;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_teltaria_android_andred_jni_ITransportHandler__1ackReceiveRespmsg(JNIEnv *env, jobject self, jint a0, jobject a1, jobject a2, jobject a3)
{
    FORWARD_OBJECT(jobject, "ackReceiveRespmsg", "(ILcom/teltaria/android/andred/jni/data/RequestToken;Lcom/teltaria/android/andred/jni/enums/TransportResult;Lcom/teltaria/android/andred/jni/IDataBuffer;)Lcom/teltaria/android/andred/jni/enums/Result;", a0, a1, a2, a3);
}
