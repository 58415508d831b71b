/*
 * Tests weed identification as reached from its home row. This covers the expandable feature list
 * in five groups, the question panel, the short list of matching weeds that each answer narrows,
 * and the FlowLayout that lays that short list out. open launches with launchAccepted and taps the
 * row. tapHomeRow stores the fragment's view in v and the features list in features, and every
 * other helper reads those two fields, so they must be taken again after a recreate. row measures
 * and lays out the features list before reading a row, because a row has a view only once the list
 * has laid it out. The short list is read back as its header text followed by each weed's title,
 * so an expected string fixes both the count and the order.
 */
package com.raltario.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FlowLayout;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Weed identification, from the home row as a user reaches it. */
public class WeedIdTest extends AppTest
{
    /**
     * The identification fragment's root view, set by tapHomeRow and assigned again by hand after
     * a recreate.
     */
    View v;
    /**
     * The features list found in v at the same time.
     */
    ExpandableListView features;

    IdFragment open()
    {
        launchAccepted();
        tapHomeRow();
        return (IdFragment) current();
    }

    void tapHomeRow()
    {
        ListView home = (ListView) current().getView().findViewById(R.id.homelist);
        // The click passes the row's view, position and id, all taken from the home list itself.
        home.performItemClick(home.getChildAt(MainActivity.MAINMENU_WEEDID), MainActivity.MAINMENU_WEEDID, home.getItemIdAtPosition(MainActivity.MAINMENU_WEEDID));
        idle();
        v = current().getView();
        features = (ExpandableListView) v.findViewById(R.id.features);
    }

    /** The row the features list shows for a group (child -1) or a feature, laid out tall enough to hold every row. */
    View row(int group, int child)
    {
        // A child row exists only while its group is expanded; a group row needs nothing.
        if (child >= 0) features.expandGroup(group);
        // An exact 480 by 4000 size makes the list build a view for every row at once, so
        // getChildAt finds the row without scrolling.
        features.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        features.layout(0, 0, 480, 4000);
        // A packed position holds group and child in one long, and getFlatListPosition turns it
        // into an index over group and child rows together.
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, child);
        // Subtracting the first visible position turns that flat index into a child index, because
        // the ListView holds views only for the rows it shows.
        return features.getChildAt(features.getFlatListPosition(packed) - features.getFirstVisiblePosition());
    }

    void tapFeature(int group, int child)
    {
        View view = row(group, child);
        // The flat position is taken after row has expanded the group, so the click lands on the
        // row now at that index.
        int flat = features.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        features.performItemClick(view, flat, features.getItemIdAtPosition(flat));
        idle();
    }

    void enterSize(String mm)
    {
        // Group 4, child 0 is the Height row of Plant Size, and its edit field takes millimetres.
        EditText edit = (EditText) row(4, 0).findViewById(R.id.edit);
        edit.setText(mm);
        // The size is submitted with the Done action, and idle lets the short list update.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    void tap(int id)
    {
        // tap fails the test when the button is disabled, so every tap also checks that the screen
        // offers it.
        assertTrue(v.findViewById(id).isEnabled());
        v.findViewById(id).performClick();
        idle();
    }

    String shortList()
    {
        FlowLayout flow = (FlowLayout) v.findViewById(R.id.flshortlist);
        String names = "";
        // Titles are concatenated with nothing between them; the dots and spaces in the expected
        // strings come from the titles themselves.
        for (int i = 0; i < flow.getChildCount(); i++) names += text(flow.getChildAt(i), R.id.title);
        // Non-breaking spaces in the header become plain ones and the ends are trimmed, so "Weeds
        // short list (5)" compares as written.
        return text(v, R.id.selectedTitle).replace('\u00a0', ' ').trim() + ": " + names;
    }

    int image(View row, int id)
    {
        // getCreatedFromResId gives the drawable resource the image was made from.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void featuresInGroupsWithShortList()
    {
        open();
        String[] groups = { "Flower Colour", "Flowering Month", "Leaf Surface", "Plant Form", "Plant Size" };
        assertEquals(groups.length, features.getExpandableListAdapter().getGroupCount());
        // row(g, -1) reads group headers only, in list order.
        for (int g = 0; g < groups.length; g++) assertEquals(groups[g], text(row(g, -1), R.id.title));
        String[] months = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
        assertEquals(12, features.getExpandableListAdapter().getChildrenCount(1));
        for (int m = 0; m < 12; m++) assertEquals(months[m], text(row(1, m), R.id.title));
        View grass = row(3, 0);
        assertEquals("Grass", text(grass, R.id.title));
        // A feature row has its own icon and a state image, and an unanswered feature shows the
        // intermediate image.
        assertEquals(R.drawable.grass, image(grass, R.id.icon));
        assertEquals(R.drawable.intermediate, image(grass, R.id.image));
        View height = row(4, 0);
        assertEquals("Height", text(height, R.id.title));
        assertEquals("", text(height, R.id.edit));
        // With nothing answered, all five weeds are listed and the question panel stays hidden.
        assertEquals("Weeds short list (5): Ryegrass; Annual. Oat; Wild. Radish; Wild. Paterson's Curse. Doublegee.", shortList());
        assertEquals(View.VISIBLE, v.findViewById(R.id.flshortlist).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.questionsLayout).getVisibility());
    }

    @Test
    public void questionsYesNoSkipBackForward()
    {
        open();
        tap(R.id.questionsTitle);
        assertEquals(View.VISIBLE, v.findViewById(R.id.questionsLayout).getVisibility());
        assertEquals(View.GONE, features.getVisibility());
        // The first question asks about October, and Skip moves on with the list still at five.
        assertEquals("Is Flowering Month October?", text(v, R.id.lblQuestion));
        assertFalse(v.findViewById(R.id.btnBack).isEnabled());
        assertFalse(v.findViewById(R.id.btnForward).isEnabled());
        tap(R.id.btnSkip);
        assertEquals("Is Flowering Month September?", text(v, R.id.lblQuestion));
        assertTrue(shortList().startsWith("Weeds short list (5)"));
        tap(R.id.btnNo);
        // No to September drops annual ryegrass and Paterson's Curse, so 5 becomes 3.
        assertEquals("Weeds short list (3): Oat; Wild. Radish; Wild. Doublegee.", shortList());
        assertEquals("Is Flower Colour Green?", text(v, R.id.lblQuestion));
        assertEquals(R.drawable.green, shadowOf(((ImageView) v.findViewById(R.id.icQuestion)).getDrawable()).getCreatedFromResId());
        tap(R.id.btnYes);
        // Yes to Green keeps only Doublegee of those three.
        assertEquals("Weeds short list (1): Doublegee.", shortList());
        // Back walks the answered and skipped questions in reverse, from Green through September
        // to October, and is disabled on the first.
        tap(R.id.btnBack);
        assertEquals("Is Flower Colour Green?", text(v, R.id.lblQuestion));
        tap(R.id.btnBack);
        tap(R.id.btnBack);
        assertEquals("Is Flowering Month October?", text(v, R.id.lblQuestion));
        assertFalse(v.findViewById(R.id.btnBack).isEnabled());
        // Forward retraces the same path: September, then Green, then April, the first question
        // not yet answered, where Forward is disabled.
        tap(R.id.btnForward);
        tap(R.id.btnForward);
        assertEquals("Is Flower Colour Green?", text(v, R.id.lblQuestion));
        tap(R.id.btnForward);
        assertEquals("Is Flowering Month April?", text(v, R.id.lblQuestion));
        assertFalse(v.findViewById(R.id.btnForward).isEnabled());
        // Four yes answers exhaust the questions, so every control but Back is off and the short
        // list is unchanged.
        for (int i = 0; i < 4; i++) tap(R.id.btnYes);
        assertEquals("No more questions.", text(v, R.id.lblQuestion));
        assertEquals(View.INVISIBLE, v.findViewById(R.id.icQuestion).getVisibility());
        for (int id : new int[] { R.id.btnYes, R.id.btnNo, R.id.btnSkip, R.id.btnForward }) assertFalse(v.findViewById(id).isEnabled());
        assertTrue(v.findViewById(R.id.btnBack).isEnabled());
        assertEquals("Weeds short list (1): Doublegee.", shortList());
    }

    @Test
    public void tappingFeatureCyclesItsStateAndShortListFollows()
    {
        open();
        // Each tap moves a feature through three states. For Grass, the first tap keeps the 2
        // weeds that have it, the second keeps the 3 without it, and the third returns to
        // intermediate with all 5.
        tapFeature(3, 0);
        assertEquals(R.drawable.checked, image(row(3, 0), R.id.image));
        // The group header shows the choice, "Grass" or "Not Grass", and is empty when the feature
        // is unset.
        assertEquals("Grass", text(row(3, -1), R.id.selected));
        assertEquals("Weeds short list (2): Ryegrass; Annual. Oat; Wild.", shortList());
        tapFeature(3, 0);
        assertEquals(R.drawable.unchecked, image(row(3, 0), R.id.image));
        assertEquals("Not Grass", text(row(3, -1), R.id.selected));
        assertEquals("Weeds short list (3): Radish; Wild. Paterson's Curse. Doublegee.", shortList());
        tapFeature(3, 0);
        assertEquals(R.drawable.intermediate, image(row(3, 0), R.id.image));
        assertEquals("", text(row(3, -1), R.id.selected));
        assertTrue(shortList().startsWith("Weeds short list (5)"));
    }

    @Test
    public void sizeInMillimetresFiltersShortList()
    {
        open();
        enterSize("1200");
        assertEquals("Weeds short list (1): Oat; Wild.", shortList());
        // The header shows the size with mm appended, and the edit keeps the typed text.
        assertEquals("Height is 1200mm", text(row(4, -1), R.id.selected));
        assertEquals("1200", text(row(4, 0), R.id.edit));
        // Range ends count: 50 is Doublegee's smallest and 600 Paterson's Curse's largest
        enterSize("600");
        // Each size replaces the one before rather than narrowing further, so 600 after 1200
        // brings the list from 1 back to 4.
        assertEquals("Weeds short list (4): Ryegrass; Annual. Oat; Wild. Radish; Wild. Paterson's Curse.", shortList());
        enterSize("50");
        assertEquals("Weeds short list (1): Doublegee.", shortList());
        // Not a whole number: no size, in the header and the short list alike
        enterSize("12.5");
        assertEquals("", text(row(4, -1), R.id.selected));
        assertTrue(shortList().startsWith("Weeds short list (5)"));
        // An empty entry also clears the size.
        enterSize("");
        assertTrue(shortList().startsWith("Weeds short list (5)"));
        assertEquals("", text(row(4, -1), R.id.selected));
    }

    @Test
    public void tappingShortListWeedOpensItsInformation()
    {
        open();
        FlowLayout flow = (FlowLayout) v.findViewById(R.id.flshortlist);
        // Child 1 is the second weed in the short list, and its click opens the information dialog
        // under the informationDialog tag.
        flow.getChildAt(1).performClick();
        idle();
        assertTrue(dialog("informationDialog") instanceof InformationDialog);
        assertEquals("Oat; Wild", text(dialog("informationDialog").getView(), R.id.title));
        assertEquals("Avena fatua", text(dialog("informationDialog").getView(), R.id.subtitle));
    }

    @Test
    public void shortListTitleTapHidesListWhichStaysHiddenAsFeaturesChange()
    {
        open();
        tap(R.id.selectedTitle);
        assertEquals(View.GONE, v.findViewById(R.id.flshortlist).getVisibility());
        // The title toggles the list and swaps its arrow between down and up.
        assertEquals(R.drawable.down, image(v, R.id.selectedImage));
        tapFeature(3, 0);
        assertEquals(View.GONE, v.findViewById(R.id.flshortlist).getVisibility());
        // While hidden, the list still follows the answers, so it shows the narrowed list when
        // reopened.
        assertTrue(shortList().startsWith("Weeds short list (2)"));
        tap(R.id.selectedTitle);
        assertEquals(View.VISIBLE, v.findViewById(R.id.flshortlist).getVisibility());
        assertEquals(R.drawable.up, image(v, R.id.selectedImage));
        assertEquals("Weeds short list (2): Ryegrass; Annual. Oat; Wild.", shortList());
    }

    @Test
    public void menuResetClearsFeaturesSizeAndQuestions()
    {
        open();
        tapFeature(3, 0);
        enterSize("400");
        tap(R.id.questionsTitle);
        tap(R.id.btnNo);
        // A feature, a size and an answered question are all set beforehand, so the reset has
        // something to clear in each part.
        activity.onOptionsItemSelected(MainActivity.menu.findItem(R.id.idreset));
        idle();
        assertTrue(shortList().startsWith("Weeds short list (5)"));
        assertEquals("Is Flowering Month October?", text(v, R.id.lblQuestion));
        assertFalse(v.findViewById(R.id.btnBack).isEnabled());
        // The features title brings the feature list back in place of the questions, with group 3
        // folded and nothing answered.
        tap(R.id.featuresTitle);
        assertFalse(features.isGroupExpanded(3));
        assertEquals("", text(row(3, -1), R.id.selected));
        assertEquals("", text(row(4, -1), R.id.selected));
        assertEquals(R.drawable.intermediate, image(row(3, 0), R.id.image));
        assertEquals("", text(row(4, 0), R.id.edit));
    }

    @Test
    public void menuHomeReturnsHomeAndTheRowReopensWithTheAnswersKept()
    {
        open();
        assertTrue(MainActivity.menu.findItem(R.id.btnHome).isVisible());
        // On this screen the menu offers Home and hides the wizard item.
        assertFalse(MainActivity.menu.findItem(R.id.idwizard).isVisible());
        tapFeature(3, 0);
        MainActivity.menu.performIdentifierAction(R.id.btnHome, 0);
        idle();
        assertTrue(current() instanceof HomeFragment);
        tapHomeRow();
        assertTrue(current() instanceof IdFragment);
        // Reopening the row keeps the Grass answer, which still narrows the list to two.
        assertEquals("Weeds short list (2): Ryegrass; Annual. Oat; Wild.", shortList());
    }

    @Test
    public void turningTheScreenKeepsAnswersAndOpenQuestionsAndResetStillActs()
    {
        open();
        tap(R.id.questionsTitle);
        tap(R.id.btnSkip);
        tap(R.id.btnNo);
        controller.recreate();
        idle();
        // recreate builds a new activity and fragment view, so activity and v are taken again
        // before anything is read.
        activity = controller.get();
        v = current().getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.questionsLayout).getVisibility());
        assertEquals("Weeds short list (3): Oat; Wild. Radish; Wild. Doublegee.", shortList());
        // After recreate only the form of the question text is checked.
        assertTrue(text(v, R.id.lblQuestion).startsWith("Is "));
        // Reset still acts on the recreated screen and brings the list back to five.
        activity.onOptionsItemSelected(MainActivity.menu.findItem(R.id.idreset));
        idle();
        assertTrue(shortList().startsWith("Weeds short list (5)"));
        MainActivity.menu.performIdentifierAction(R.id.btnHome, 0);
        idle();
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    public void developerWizardShowsQuestionsInPlaceOfFeatures()
    {
        launchAccepted();
        // The device id is set before the long click on the action bar title, and after that the
        // identification screen shows the wizard item.
        android.provider.Settings.Secure.putString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "7541cbcda91ef73b");
        MainActivity.actionBar.getCustomView().findViewById(R.id.title).performLongClick();
        idle();
        tapHomeRow();
        assertTrue(MainActivity.menu.findItem(R.id.idwizard).isVisible());
        activity.onOptionsItemSelected(MainActivity.menu.findItem(R.id.idwizard));
        idle();
        // Choosing the wizard opens the questions in place of the features, at the first question.
        assertEquals(View.VISIBLE, v.findViewById(R.id.questionsLayout).getVisibility());
        assertEquals(View.GONE, features.getVisibility());
        assertEquals("Is Flowering Month October?", text(v, R.id.lblQuestion));
    }

    @Test
    public void flowLayoutWrapsChildrenOntoRows()
    {
        // The FlowLayout is built on its own, outside any activity, with 5 of padding on every
        // side.
        FlowLayout flow = new FlowLayout(RuntimeEnvironment.getApplication());
        flow.setPadding(5, 5, 5, 5);
        int[] widths = { 40, 50, 30, 95, 20 };
        for (int i = 0; i < widths.length; i++)
        {
            View child = new View(RuntimeEnvironment.getApplication());
            // Child heights are 10 to 14 by index, so each row is as tall as its tallest child.
            flow.addView(child, new FlowLayout.LayoutParams(widths[i], 10 + i));
        }
        flow.getChildAt(2).setVisibility(View.GONE);
        // AT_MOST 110 only caps the width, and the measured width is the widest row plus padding:
        // 5 + 95 + 5 = 105.
        flow.measure(View.MeasureSpec.makeMeasureSpec(110, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, flow.getMeasuredWidth(), flow.getMeasuredHeight());
        // 40 + 50 fill the first row (100 wide inside the padding); the gone child takes no room;
        // 95 and then 20 do not fit beside what is before them and start new rows.
        int[][] expected = { { 5, 5 }, { 45, 5 }, { 5, 16 }, { 5, 29 } };
        // Rows start at a top of 5. The first row is 11 high, the taller of 10 and 11, so the
        // second row starts at 16. The 95-wide child is 13 high, so the third row starts at 29.
        int[] shown = { 0, 1, 3, 4 };
        for (int i = 0; i < shown.length; i++)
        {
            View child = flow.getChildAt(shown[i]);
            assertEquals("left " + shown[i], expected[i][0], child.getLeft());
            assertEquals("top " + shown[i], expected[i][1], child.getTop());
        }
        assertEquals(5 + 95 + 5, flow.getMeasuredWidth());
        // The height is the three row heights plus top and bottom padding: 5 + 11 + 13 + 14 + 5 =
        // 48.
        assertEquals(5 + 11 + 13 + 14 + 5, flow.getMeasuredHeight());
    }
}
