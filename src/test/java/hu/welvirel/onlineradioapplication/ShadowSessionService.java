package hu.welvirel.onlineradioapplication;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The phone's media session service under Robolectric: what a controller of a session asks for
 * (play, pause, commands, custom actions, ...) reaches that session's callback, as Android's
 * system service passes it on.
 */
@Implements(MediaSession.class)
public class ShadowSessionService {
    @RealObject
    MediaSession session;
    private MediaMetadata metadata;

    @Implementation
    protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
        Shadow.invokeConstructor(MediaSession.class, session, ClassParameter.from(Context.class, context),
                ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, sessionInfo));
        try {
            Object callbacks = field("mCbStub").get(session);
            Binder binder = new Binder();
            ISessionController controller = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                    new Class<?>[]{ISessionController.class}, (proxy, method, args) -> {
                        String name = method.getName();
                        if (name.equals("asBinder")) {
                            return binder;
                        }
                        if (name.equals("getMetadata")) {
                            return metadata;
                        }
                        String target = name.equals("skipToQueueItem") ? "onSkipToTrack" : "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                        for (Method m : callbacks.getClass().getMethods()) {
                            if (m.getName().equals(target) && args != null && m.getParameterCount() == args.length + 2) {
                                Object[] forwarded = new Object[args.length + 2];
                                forwarded[0] = args[0];
                                forwarded[1] = Process.myPid();
                                forwarded[2] = Process.myUid();
                                System.arraycopy(args, 1, forwarded, 3, args.length - 1);
                                return m.invoke(callbacks, forwarded);
                            }
                        }
                        Class<?> type = method.getReturnType();
                        return type == boolean.class ? false : type == int.class || type == long.class ? 0 : null;
                    });
            field("mSessionToken").set(session, new MediaSession.Token(Process.myUid(), controller));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Kept for the controllers that ask for it (getMetadata). */
    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
        reflector(SessionReflector.class, session).setMetadata(metadata);
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setMetadata(MediaMetadata metadata);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = MediaSession.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
