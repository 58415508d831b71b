/*
 * Drives the list screens from the home rows through the helpers inherited from ListsAppTest, and
 * checks the rows, title bars, dialogs and menu state after each step. A test opens a screen with
 * home and moves entries from the main list into the selected list with tap, stages and
 * tapSelected. It then uses next to move from crops to pests and on to solutions, or back home
 * from the pesticide catalogue. MainActivity.cropsSelectedList and MainActivity.menu are static,
 * so the tests read them directly, while views are always looked up through the fragment that is
 * current at that moment.
 */
package com.raltario.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

import java.util.Arrays;

import org.junit.Test;

public class ListsTest extends ListsAppTest
{
    /**
     * The view is looked up through the fragment that is current at call time, so a call made
     * after a recreate reaches the new view.
     */
    private int visibility(int id)
    {
        return current().getView().findViewById(id).getVisibility();
    }

    @Test
    public void weedsRowPicksCropsAndWeedsWithTheirStages()
    {
        // Only the herbicide path opens a stages dialog when a crop is tapped; the insecticide and
        // fungicide tests below check that no such dialog appears.
        home(MainActivity.MAINMENU_HERBICIDE);
        assertEquals("Crops", bar(R.id.title));
        assertEquals("Barley\nCanola\nWheat", rows(R.id.list));
        // With nothing picked the selected header is hidden, and it becomes visible once the first
        // crop has a stage.
        assertEquals(View.GONE, visibility(R.id.selectedTitleLayout));

        tap("Wheat");
        assertEquals("Wheat", text(dialog("stagesdialog").getView(), R.id.title));
        assertEquals("5-8 Leaves", stage(8).getText().toString());
        // The selected row is built from the crop name and then each picked stage label in order
        // (stage 7 is 3-4 Leaves and stage 8 is 5-8 Leaves), joined by commas and closed by a full
        // stop.
        stages(7, 8);
        assertEquals("Wheat. 3-4 Leaves, 5-8 Leaves.", rows(R.id.selectedList));
        assertEquals(View.VISIBLE, visibility(R.id.selectedTitleLayout));
        assertEquals("Selected crops and stages", text(current().getView(), R.id.selectedTitle));

        // Cancel keeps the stages as they were; clearing them all takes the crop out
        tapSelected(0);
        // Reopening the crop from the selected list shows the saved stages: 7 and 8 checked, 6
        // not.
        assertTrue(stage(7).isChecked() && stage(8).isChecked() && !stage(6).isChecked());
        stage(7).performClick();
        click(dialog("stagesdialog"), R.id.btnCancel);
        assertEquals("Wheat. 3-4 Leaves, 5-8 Leaves.", rows(R.id.selectedList));
        tapSelected(0);
        // Calling stages with the same two numbers now leaves no stage picked, so the crop drops
        // from the screen and from the static list alike.
        stages(7, 8);
        assertEquals("", rows(R.id.selectedList));
        assertTrue(MainActivity.cropsSelectedList.isEmpty());

        // With no crop picked, next still moves on to the weeds list; the missing-selection
        // message comes only at the step that would produce solutions.
        next();
        assertEquals("Weeds", bar(R.id.title));
        next();
        assertEquals("You need to select at least one crop and one weed before you can generate a solution.", text(lastDialog("").getView(), R.id.information));
        click(lastDialog(""), R.id.button0);
        tap("Oat; Wild");
        stages(8);
        assertEquals("Oat; Wild. 5-8 Leaves.", rows(R.id.selectedList));
        assertEquals("Selected weeds and stages", text(current().getView(), R.id.selectedTitle));
    }

    @Test
    public void insectsRowTogglesCropsWithoutStages()
    {
        // Insect crops have no stages, so one tap adds the crop to the selected list at once and a
        // second tap removes it again.
        home(MainActivity.MAINMENU_INSECTICIDE);
        tap("Wheat");
        assertNull(dialog("stagesdialog"));
        assertEquals("Wheat", rows(R.id.selectedList));
        assertEquals("Selected crops", text(current().getView(), R.id.selectedTitle));
        tap("Wheat");
        assertEquals("", rows(R.id.selectedList));
        assertEquals(View.GONE, visibility(R.id.selectedTitleLayout));
        tap("Canola");
        next();
        assertEquals("Insects", bar(R.id.title));
        assertEquals("Aphids\nMite; Redlegged Earth", rows(R.id.list));
    }

    @Test
    public void diseasesRowGoesFromCropsToDiseases()
    {
        home(MainActivity.MAINMENU_FUNGICIDE);
        tap("Canola");
        assertNull(dialog("stagesdialog"));
        next();
        assertEquals("Diseases", bar(R.id.title));
        assertEquals("Blackleg\nWheat Stem Rust", rows(R.id.list));
        // A crop but no disease: the message, not a solution
        next();
        assertEquals("You need to select at least one crop and one disease before you can generate a solution.", text(lastDialog("").getView(), R.id.information));
        // The title is still Diseases, so a next that fails keeps the user on the pick screen.
        assertEquals("Diseases", bar(R.id.title));
    }

    @Test
    public void pesticidesRowListsEveryProductByTypeAndHomeLeaves()
    {
        home(MainActivity.MAINMENU_PESTICIDESLIST);
        assertEquals("Pesticides", bar(R.id.title));
        // Products of every type appear together, in name order.
        assertEquals("Alpha-cypermethrin 100\nBromoxynil 200\nDiclofop-methyl 375\nGlyphosate 450\nImidacloprid + Triadimenol\nPinoxaden 100\nPropiconazole 250", rows(R.id.list));

        // Row backgrounds by Type: I, H, FI and F
        ListView list = ((ListFragment) current()).listView;
        // Positions 0, 1, 4 and 6 are Alpha-cypermethrin, Bromoxynil, Imidacloprid + Triadimenol
        // and Propiconazole; getCreatedFromResId shows which selector each background was made
        // from.
        int[] expected = { R.drawable.list_selector_insect, R.drawable.list_selector_weed, R.drawable.list_selector_insectdisease, R.drawable.list_selector_disease };
        int[] positions = { 0, 1, 4, 6 };
        for (int i = 0; i < 4; i++)
            assertEquals(expected[i], shadowOf(list.getAdapter().getView(positions[i], null, list).getBackground()).getCreatedFromResId());

        // The index: a section per first letter
        SectionIndexer index = (SectionIndexer) list.getAdapter();
        // Sections are the distinct first letters. P is section 5 and starts at position 5
        // (Pinoxaden). Position 6 (Propiconazole) still falls in P, and position 3 (Glyphosate) is
        // in G, which is section 3.
        assertEquals("[A, B, D, G, I, P]", Arrays.toString(index.getSections()));
        assertEquals(5, index.getPositionForSection(5));
        assertEquals(5, index.getSectionForPosition(6));
        assertEquals(3, index.getSectionForPosition(3));
        assertTrue(list.isFastScrollAlwaysVisible());

        // On this screen the next action is titled Home and goes straight back to HomeFragment.
        assertEquals("Home", MainActivity.menu.findItem(R.id.btnNext).getTitle().toString());
        next();
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    public void listMenuShowsOtherNamesOrScientificNamesAndClearsTheSelection()
    {
        home(MainActivity.MAINMENU_HERBICIDE);
        tap("Wheat");
        stages(7);

        activity.onOptionsItemSelected(MainActivity.menu.findItem(R.id.listdisplay_allnames));
        // Under other names the list has two rows where the default has three.
        assertEquals("Bread Wheat\nRapeseed", rows(R.id.list));
        activity.onOptionsItemSelected(MainActivity.menu.findItem(R.id.listdisplay_scientificnames));
        // Scientific names reorder the rows, so Canola's row (Brassica napus) comes first.
        assertEquals("Brassica napus\nHordeum vulgare\nTriticum aestivum", rows(R.id.list));
        // The display items act as one checked group: choosing one unchecks the other.
        assertTrue(MainActivity.menu.findItem(R.id.listdisplay_scientificnames).isChecked());
        assertFalse(MainActivity.menu.findItem(R.id.listdisplay_allnames).isChecked());
        activity.onOptionsItemSelected(MainActivity.menu.findItem(R.id.listdisplay_defaultnames));
        assertEquals("Barley\nCanola\nWheat", rows(R.id.list));

        activity.onOptionsItemSelected(MainActivity.menu.findItem(R.id.clearselected));
        assertEquals("", rows(R.id.selectedList));
        assertTrue(MainActivity.cropsSelectedList.isEmpty());
        assertEquals(View.GONE, visibility(R.id.selectedTitleLayout));
    }

    @Test
    public void stagesDialogAndNextStillWorkWhenTheScreenIsRecreated()
    {
        home(MainActivity.MAINMENU_HERBICIDE);
        tap("Wheat");
        stage(3).performClick();
        // recreate builds a new activity, so the activity field is taken again and idle runs
        // before the dialog is looked up.
        controller.recreate();
        activity = controller.get();
        idle();
        // The stage checked before recreation survives it; stage 4 then joins it, and both labels
        // (1 Leaf and 1-2 Leaves) appear.
        assertTrue(stage(3).isChecked());
        stages(4);
        assertEquals("Wheat. 1 Leaf, 1-2 Leaves.", rows(R.id.selectedList));
        next();
        assertEquals("Weeds", bar(R.id.title));
    }
}
