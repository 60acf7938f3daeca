/*
 * Checks, under Robolectric, what constructing CsvActivity and CsvPlot records in the
 * Runtime.REGISTERED and TypeManager.ACTIVATED lists. activation wraps one construction and
 * returns the single entry it must add. registered searches the registrations for a class's
 * managed type and method string. The first test walks all four CsvPlot constructors against
 * growing signature strings, and the second shows that anonymous subclasses add no activation.
 */
package calbetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;

import java.util.function.Supplier;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The peers register their native methods and activate their managed type, only as the exact class. */
@RunWith(RobolectricTestRunner.class)
public class PeersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Requires exactly one new entry, at the old size, whose slot 2 is the object just built; the
     * tests read the type name, signature and arguments from slots 0, 1 and 3.
     */
    private static Object[] activation(Supplier<Object> create) {
        int before = TypeManager.ACTIVATED.size();
        Object peer = create.get();
        assertEquals(before + 1, TypeManager.ACTIVATED.size());
        Object[] entry = TypeManager.ACTIVATED.get(before);
        assertSame(peer, entry[2]);
        return entry;
    }

    private static boolean registered(Class<?> peer, String managedType, String firstMethod) {
        // Matches the class by identity, so a subclass's registration would not count; the method
        // string only has to start with firstMethod.
        return Runtime.REGISTERED.stream().anyMatch(entry -> entry[1] == peer && managedType.equals(entry[0])
                && ((String) entry[2]).startsWith(firstMethod));
    }

    @Test public void registerAndActivateTheirManagedTypes() {
        Object[] activity = activation(CsvActivity::new);
        assertEquals("Kkl.Mobile.CsvActivity, Kkl.Android.Demo", activity[0]);
        // The no-argument constructor is recorded with an empty signature.
        assertEquals("", activity[1]);
        assertTrue(registered(CsvActivity.class, "Kkl.Mobile.CsvActivity, Kkl.Android.Demo",
                "n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n"));

        AttributeSet attributes = Robolectric.buildAttributeSet().build();
        String types = "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android"
                + ":System.Int32, System.Private.CoreLib:System.Int32, System.Private.CoreLib";
        Object[][] arguments = {{context}, {context, attributes}, {context, attributes, 0}, {context, attributes, 0, 0}};
        Object[][] plots = {
                activation(() -> new CsvPlot(context)),
                activation(() -> new CsvPlot(context, attributes)),
                activation(() -> new CsvPlot(context, attributes, 0)),
                activation(() -> new CsvPlot(context, attributes, 0, 0))};
        for (int i = 0; i < plots.length; i++) {
            assertEquals("Kkl.Mobile.CsvPlot, Kkl.Android.Demo", plots[i][0]);
            // For i = 1 this joins the first two of the four colon-separated names: the Context
            // type, then the IAttributeSet type.
            assertEquals(String.join(":", java.util.Arrays.copyOf(types.split(":"), i + 1)), plots[i][1]);
            assertArrayEquals(arguments[i], (Object[]) plots[i][3]);
        }
        assertTrue(registered(CsvPlot.class, "Kkl.Mobile.CsvPlot, Kkl.Android.Demo",
                "n_onDraw:(Landroid/graphics/Canvas;)V:GetOnDraw_Landroid_graphics_Canvas_Handler\n"));
    }

    @Test public void subclassesAreNotActivated() {
        int before = TypeManager.ACTIVATED.size();
        // The trailing braces make anonymous subclasses, and these must leave the list size
        // unchanged.
        new CsvPlot(context) {};
        new CsvActivity() {};
        assertEquals(before, TypeManager.ACTIVATED.size());
    }
}
