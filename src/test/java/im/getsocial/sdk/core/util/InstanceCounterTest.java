/*
 * Checks that InstanceCounter counts distinct objects per name, ignores additions while it is
 * disabled, and prints the counts to the Android log under its tag.
 */
package im.getsocial.sdk.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstanceCounterTest {

  @Test
  public void countsEachLiveObjectOnceAndNothingWhileDisabled() {
    Object first = new Object();
    Object second = new Object();
    InstanceCounter.setReferenceCounterEnabled(false);
    InstanceCounter.addReference("Ignored", first);
    InstanceCounter.setReferenceCounterEnabled(true);
    InstanceCounter.addReference("Counted", first);
    // Adding the same object twice counts it once, so Counted ends at 2 for two objects.
    InstanceCounter.addReference("Counted", first);
    InstanceCounter.addReference("Counted", second);

    InstanceCounter.printReferenceCounts();

    List<String> printed = new ArrayList<>();
    // Robolectric's ShadowLog keeps what was logged, and the entries are read back here by the
    // InstanceCounter tag.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InstanceCounter")) {
      printed.add(item.msg);
    }
    assertEquals(List.of("---------------- Reference counts", "Counted : 2", "---------------- "), printed);
  }
}
