/*
 * Shadows MediaSession under Robolectric so that controllers can talk to a session through its
 * token. The shadow constructor runs the real constructor and then replaces the session token with
 * one whose binder is a dynamic ISessionController proxy. The proxy renames each controller call
 * to the matching method of the session's own callback stub (mCbStub) and invokes it by
 * reflection, putting the caller's pid and uid after the first argument. setMetadata keeps the
 * published metadata in this shadow, and the proxy returns it for getMetadata. The nested
 * Controller shadow reads metadata through the token's binder, so a MediaController sees what its
 * session last published.
 */
package hu.welvirel.onlineradioapplication;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
    /**
     * Null until the session calls setMetadata, so a controller that asks earlier gets null.
     */
    MediaMetadata metadata;

    /** The system service keeps what the session publishes and answers its controllers with it. */
    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
    }

    @Implementation
    protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
        // The real constructor must run first, because it sets the mCbStub and mSessionToken
        // fields that are read and overwritten below.
        Shadow.invokeConstructor(MediaSession.class, session, ClassParameter.from(Context.class, context),
                ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, sessionInfo));
        try {
            Object callbacks = field("mCbStub").get(session);
            // A single Binder is created per session and returned for every asBinder call, so the
            // token keeps one stable binder identity.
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
                        // As the system service: a controller's send<X> arrives as on<X>, its media button as an intent.
                        String base = name.startsWith("send") ? name.substring(4) : name;
                        // Name mapping, for example: sendCustomAction loses "send" and becomes
                        // onCustomAction, and play becomes onPlay. Two names are special:
                        // skipToQueueItem maps to onSkipToTrack and sendMediaButton maps to
                        // onMediaButtonFromController.
                        String target = name.equals("skipToQueueItem") ? "onSkipToTrack" : name.equals("sendMediaButton") ? "onMediaButtonFromController" : "on" + Character.toUpperCase(base.charAt(0)) + base.substring(1);
                        if (name.equals("sendMediaButton")) {
                            // The callback expects an intent, so the controller's KeyEvent in
                            // args[1] is wrapped in an ACTION_MEDIA_BUTTON intent under
                            // EXTRA_KEY_EVENT.
                            args[1] = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]);
                        }
                        for (Method m : callbacks.getClass().getMethods()) {
                            // A callback method matches only on the mapped name and on taking two
                            // more parameters than the controller passed. For example, a
                            // controller call with 2 arguments goes to a 4-parameter callback:
                            // first argument, pid, uid, second argument. A call with no arguments
                            // (args null) never matches and gets the default answer below.
                            if (m.getName().equals(target) && args != null && m.getParameterCount() == args.length + 2) {
                                Object[] forwarded = new Object[args.length + 2];
                                forwarded[0] = args[0];
                                forwarded[1] = Process.myPid();
                                forwarded[2] = Process.myUid();
                                // Copies args[1..] into forwarded[3..], behind the inserted pid
                                // and uid.
                                System.arraycopy(args, 1, forwarded, 3, args.length - 1);
                                Object result = m.invoke(callbacks, forwarded);
                                // A boolean controller method reports true whatever the callback
                                // returned.
                                return method.getReturnType() == boolean.class ? Boolean.TRUE : result;
                            }
                        }
                        Class<?> type = method.getReturnType();
                        // Unmatched calls get a neutral answer: false for boolean returns, 0 for
                        // int and long, null for everything else.
                        return type == boolean.class ? false : type == int.class || type == long.class ? 0 : null;
                    });
            // Every MediaController built from this session's token now reaches the proxy above.
            field("mSessionToken").set(session, new MediaSession.Token(Process.myUid(), controller));
        } catch (ReflectiveOperationException e) {
            // If a private field is missing or inaccessible, session creation fails at once
            // instead of leaving a controller that reaches nothing.
            throw new IllegalStateException(e);
        }
    }

    /** A controller asks the session service for what its session published. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        MediaController controller;

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            try {
                return controller.getSessionToken().getBinder().getMetadata();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Opens private MediaSession fields by name; the name must match the field in the Android
     * framework classes Robolectric loads.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field field = MediaSession.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
