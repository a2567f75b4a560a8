package pfsengine;

import com.teltaria.android.andred.jni.data.FailedRegisterInfo;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.data.ResolveCollisionSummary;
import com.teltaria.android.andred.jni.data.ResolveDuplicationSummary;
import com.teltaria.android.andred.jni.data.SessionProgress;
import com.teltaria.android.andred.jni.data.SyncParam;
import com.teltaria.android.andred.jni.data.SyncProfile;
import com.teltaria.android.andred.jni.enums.PauseType;
import com.teltaria.android.andred.jni.enums.ResolveDuplicationType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.jni.enums.SessionState;
import com.teltaria.android.andred.jni.enums.StopType;

/**
 * Stand-in engine: sync sessions. (placeholder: no session runs yet)
 */
final class Session {

    boolean isActive() {
        return false;
    }

    static Result drive(Engine e) { return new Result(Result.OK); }
    static Result start(Engine e, SyncParam p, SyncProfile[] profiles) { return new Result(Result.NOTIMPL); }
    static Result stop(Engine e, StopType t) { return new Result(Result.SESSION_NOTFOUND); }
    static Result pause(Engine e, PauseType t) { return new Result(Result.SESSION_NOTFOUND); }
    static Result resume(Engine e) { return new Result(Result.SESSION_NOTFOUND); }
    static Result check(Engine e, SessionState out) { out.value = SessionState.NOTFOUND; return new Result(Result.OK); }
    static Result progress(Engine e, SessionProgress out) { return new Result(Result.SESSION_NOTFOUND); }
    static Result ack(Engine e, RequestToken t, Object response) { return new Result(Result.SESSION_NOTFOUND); }
    static Result resolveDuplicationLater(Engine e, int storeId, ResolveDuplicationSummary s) { return new Result(Result.NOTIMPL); }
    static Result resolveCollisionLater(Engine e, int storeId, ResolveCollisionSummary s) { return new Result(Result.NOTIMPL); }
    static Result resolveNotifiedDuplication(Engine e, FailedRegisterInfo i, ResolveDuplicationType t) { return new Result(Result.NOTIMPL); }
    static Result finishedWriteRechdrs(Engine e, int storeId, Luid[] luids, boolean[] omit, boolean[] ok) { return new Result(Result.SESSION_NOTFOUND); }
}
