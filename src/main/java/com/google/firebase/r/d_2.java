/*
 * Picks the heartbeat code for a tag by asking a lazily created store g whether an SDK heartbeat
 * for that tag and a global heartbeat are due at the same moment. b() registers the class as the f
 * component. The registration declares Context and e_2 dependencies and builds the instance
 * through the private constructor, which wraps g.a(context) in a deferred provider and adds a
 * one-thread executor.
 */
package com.google.firebase.r;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.u;
import com.google.firebase.components.z;
import com.google.firebase.s.b_2;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Default implementation for {@link f}. */
public class d_2 implements f {

  private final Executor d;
  private b_2<g> b;
  private final Set<e_2> c;

  private static final ThreadFactory a =
      (r) -> new Thread(r, "heartbeat-information-executor");

  private d_2(Context context, Set<e_2> heartBeatSdks) {
    // At most one worker thread runs, and it exits after 30 idle seconds; the unbounded queue
    // holds any tasks that wait.
    this(
        new z<>(() -> g.a(context)),
        heartBeatSdks,
        new ThreadPoolExecutor(
            /* corePoolSize= */ 0,
            /* maximumPoolSize= */ 1,
            /* keepAliveTime= */ 30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            a));
  }

  /**
   * Takes the provider and executor directly instead of building them from a Context.
   */
  d_2(
      b_2<g> heartBeatProvider, Set<e_2> heartBeatSdks, Executor executor) {
    this.b = heartBeatProvider;
    this.c = heartBeatSdks;
    this.d = executor;
  }

  public static n<f> b() {
    return n.a(f.class)
        .b(u.i(Context.class))
        .b(u.j(e_2.class))
        .e(container -> new d_2(container.a(Context.class), container.b(e_2.class)))
        .c();
  }

  @Override
  public a_2 a(String heartBeatTag) {
    // One timestamp feeds both checks so they judge the same instant.
    long currentTimeMillis = System.currentTimeMillis();

    boolean shouldSendSdkHeartBeat = b.get().d(heartBeatTag, currentTimeMillis);
    boolean shouldSendGlobalHeartBeat = b.get().c(currentTimeMillis);

    // Both due gives COMBINED (3), only global GLOBAL (2), only SDK SDK (1), neither NONE (0).
    if (shouldSendSdkHeartBeat && shouldSendGlobalHeartBeat) {
      return a_2.COMBINED;
    } else if (shouldSendGlobalHeartBeat) {
      return a_2.GLOBAL;
    } else if (shouldSendSdkHeartBeat) {
      return a_2.SDK;
    }

    return a_2.NONE;
  }
}
