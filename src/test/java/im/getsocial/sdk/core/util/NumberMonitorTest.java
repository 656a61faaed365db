/*
 * Checks that NumberMonitor takes a number only with a newer timestamp and tells its listeners
 * only when the value changes.
 */
package im.getsocial.sdk.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class NumberMonitorTest {

  @Test
  public void changesOnlyForNewerTimestampAndTellsOnlyRealChanges() {
    List<Integer> heard = new ArrayList<>();
    NumberMonitor<List<Integer>> monitor = new NumberMonitor<List<Integer>>() {
      @Override
      protected void callListeners(List<List<Integer>> listenersCopy, int newNumber) {
        for (List<Integer> listener : listenersCopy) {
          listener.add(newNumber);
        }
      }
    };
    monitor.addListener(heard);

    monitor.setNumber(5, 10);
    monitor.setNumber(7, 10);
    // Trace: 5 at 10 is taken and heard; 7 at the same 10 and 7 at the older 9 are both dropped.
    monitor.setNumber(7, 9);
    assertEquals(5, monitor.getNumber());

    // A newer timestamp is kept even when the number stays
    monitor.setNumber(5, 11);
    monitor.changeNumber(2);
    // changeNumber(2) takes 5 to 7 and is heard; the -1 stamped 12 is not applied, so the number
    // stays 7 and nothing more is heard.
    monitor.changeNumber(-1, 12);
    assertEquals(7, monitor.getNumber());
    assertEquals(List.of(5, 7), heard);
  }
}
