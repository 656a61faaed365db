/*
 * Turns the SDK's asynchronous callbacks into blocking calls: pass an Await as the callback, and
 * await() returns once any of its callback methods has fired. The latch counts one answer, so
 * later callbacks only overwrite the fields.
 */
package im.getsocial.sdk.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.callback.OperationVoidCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * A callback of every kind that the SDK takes; await() idles the main Looper until it is answered.
 */
public class Await<T> implements OperationCallback<T>, OperationVoidCallback, AddUserIdentityObserver {

  private final CountDownLatch answered = new CountDownLatch(1);
  public volatile T value;
  public volatile AddIdentityResult result;
  public volatile Exception error;

  /** Makes the call with a new Await and waits for its answer. */
  public static <T> Await<T> answer(Consumer<Await<T>> call) throws InterruptedException {
    Await<T> answer = new Await<>();
    call.accept(answer);
    // Failures come back in error rather than as an exception; ok is the variant that throws.
    return answer.await();
  }

  /** Makes the call and gives the value of its success. */
  public static <T> T ok(Consumer<Await<T>> call) throws InterruptedException {
    Await<T> answer = answer(call);
    if (answer.error != null) {
      throw new AssertionError(answer.error);
    }
    return answer.value;
  }

  public Await<T> await() throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    // Polls every 5 ms and idles the main Looper in between, because observers created with true
    // post their callbacks there and these would never run otherwise; after 10000 ms it gives up
    // with IllegalStateException.
    while (!answered.await(5, TimeUnit.MILLISECONDS)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (System.currentTimeMillis() > end) {
        throw new IllegalStateException("No answer within 10 s");
      }
    }
    return this;
  }

  @Override
  public void onSuccess(T value) {
    this.value = value;
    answered.countDown();
  }

  @Override
  public void onSuccess() {
    answered.countDown();
  }

  @Override
  public void onFailure(Exception exception) {
    error = exception;
    answered.countDown();
  }

  @Override
  public void onComplete(AddIdentityResult result) {
    this.result = result;
    answered.countDown();
  }

  @Override
  public void onError(Exception exception) {
    // Identity errors land in the same error field as other failures.
    onFailure(exception);
  }
}
