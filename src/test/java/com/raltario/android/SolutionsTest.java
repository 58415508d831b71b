/*
 * Walks each solution screen end to end: pick a crop and its stages, pick pests, press next, then
 * check the solution count, the title bars and every solution row. The herbicides helper always
 * reaches the herbicide solutions with wheat at stages 7 and 8 and each named weed at stage 8, so
 * every herbicide case starts from the same crop. Rows are read by asking the list's adapter for a
 * new view at a position, so a row can be checked whether or not the ListView has laid it out.
 * Costs scale with rates in every case, which the worked numbers below trace.
 */
package com.raltario.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Shadows;

public class SolutionsTest extends ListsAppTest
{
    /** A solution row: names, label rate and cost, trial rate and cost, then comments. */
    private String solution(int position)
    {
        ListView list = (ListView) current().getView().findViewById(R.id.list);
        // Passing a null convertView makes the adapter build a new row, so the result does not
        // depend on which views the list is recycling.
        View row = list.getAdapter().getView(position, null, list);
        // Groups are separated by " | " and each rate and its cost by a space, so a product with
        // no rate of a kind reads "N.R. N.R.".
        return text(row, R.id.name1) + " | " + text(row, R.id.labelrate) + " " + text(row, R.id.labelcost) + " | " + text(row, R.id.trialrate) + " " + text(row, R.id.trialcost) + " | " + text(row, R.id.comments);
    }

    private void herbicides(String... weeds)
    {
        // Each weed gets stage 8 alone while wheat gets 7 and 8; the final next leaves the weed
        // list for the solutions.
        home(MainActivity.MAINMENU_HERBICIDE);
        tap("Wheat");
        stages(7, 8);
        next();
        for (String weed : weeds)
        {
            tap(weed);
            stages(8);
        }
        next();
    }

    @Test
    public void weedsGiveTheHerbicidesThatSuitEveryPickOrTheNoSolutionText()
    {
        herbicides("Ryegrass; Annual");
        assertTrue(current() instanceof SolutionFragment);
        assertEquals("Herbicide solutions", bar(R.id.title));
        assertEquals("2 solutions", bar(R.id.numberOfSolutions));
        // Cost follows rate at the same unit price: 800 gives 14.40 and 1000 gives 18.00, 0.018 a
        // unit.
        assertEquals("Diclofop-methyl 375 | 800 14.40 | 1000 18.00 | Do not apply to crops under stress.", solution(0));
        // The second product has a label rate only, so its trial pair reads N.R. N.R.
        assertEquals("Pinoxaden 100 | 300 27.00 | N.R. N.R. | Add adjuvant at 0.5%.", solution(1));
        View view = current().getView();
        ListView list = (ListView) view.findViewById(R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        // Each row also carries the active ingredient with its strength and the label warning for
        // the herbicide type.
        assertEquals("diclofop-methyl 375 g/L", text(row, R.id.active));
        assertEquals("READ THE HERBICIDE LABEL BEFORE USE", text(row, R.id.warningmessage));
        // The no-solution text stays hidden while at least one solution exists.
        assertEquals(View.GONE, view.findViewById(R.id.nosolution).getVisibility());
        // The headers follow the picks: one crop with two stages, and one weed with a single
        // stage.
        assertEquals("Selected crop and stages", text(view, R.id.selectedCropTitle));
        assertEquals("Selected weed and stage", text(view, R.id.selectedPestTitle));
        assertEquals("Wheat. 3-4 Leaves, 5-8 Leaves.", rows(R.id.selectedCropList));

        // Paterson's curse in place of the ryegrass: nothing suits
        MainActivity.menu.performIdentifierAction(R.id.btnHome, 0);
        idle();
        // Going home and back keeps the earlier picks, so next reaches the weeds, and
        // tapSelected(0) with stages(8) takes the ryegrass's only stage away.
        home(MainActivity.MAINMENU_HERBICIDE);
        next();
        tapSelected(0);
        stages(8);
        tap("Paterson's Curse");
        stages(3);
        next();
        assertEquals("0 solutions", bar(R.id.numberOfSolutions));

        // A rotation keeps the screen, its text and its Home
        controller.recreate();
        // After recreate the activity is taken from the controller again, and idle lets the new
        // fragments attach before the bars are read.
        activity = controller.get();
        idle();
        assertEquals("0 solutions", bar(R.id.numberOfSolutions));
        view = current().getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.nosolution).getVisibility());
        String message = text(view, R.id.nosolution);
        // Only the start and end of the message are fixed; the whole text is the assertion message
        // if the check fails.
        assertTrue(message, message.startsWith("There are no simple herbicide solutions to this problem.") && message.endsWith("by visiting www.cropguide.example."));
        MainActivity.menu.performIdentifierAction(R.id.btnHome, 0);
        idle();
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    public void herbicideKeepsARateOnlyWhenNoWeedNeedsMoreThanTheCropTolerates()
    {
        // Wild oat needs 1200 on the label where wheat tolerates 1000: no label rate; its trial
        // rate 1100 is within wheat's 1200. Pinoxaden has no wild oat rate at all.
        herbicides("Ryegrass; Annual", "Oat; Wild");
        assertEquals("1 solution", bar(R.id.numberOfSolutions));
        // Both comments of the one product appear, joined by a line break, and the trial cost
        // keeps 0.018 a unit: 1100 gives 19.80.
        assertEquals("Diclofop-methyl 375 | N.R. N.R. | 1100 19.80 | Do not apply to crops under stress.\nWild oat must be actively growing.", solution(0));
    }

    @Test
    public void insectsGiveTheInsecticidesThatSuitCropAndInsect()
    {
        home(MainActivity.MAINMENU_INSECTICIDE);
        tap("Wheat");
        next();
        tap("Aphids");
        next();
        assertEquals("Insecticide solutions", bar(R.id.title));
        assertEquals("2 solutions", bar(R.id.numberOfSolutions));
        // A product with no comment still ends in the separator. A rate range gives a cost range:
        // 150-300 at 0.04 a unit is 6.00-12.00.
        assertEquals("Imidacloprid + Triadimenol | N.R. N.R. | 200 10.00 | ", solution(0));
        assertEquals("Alpha-cypermethrin 100 | 150-300 6.00-12.00 | N.R. N.R. | Toxic to bees; do not spray while crops flower.", solution(1));
        assertEquals("Selected insect", text(current().getView(), R.id.selectedPestTitle));
    }

    @Test
    public void diseasesGiveTheFungicidesThatSuitCropAndDisease()
    {
        home(MainActivity.MAINMENU_FUNGICIDE);
        tap("Wheat");
        next();
        tap("Wheat Stem Rust");
        next();
        assertEquals("Fungicide solutions", bar(R.id.title));
        assertEquals("2 solutions", bar(R.id.numberOfSolutions));
        // 250-500 at 0.03 a unit gives 7.50-15.00.
        assertEquals("Propiconazole 250 | 250-500 7.50-15.00 | N.R. N.R. | Apply at the first sign of rust.", solution(0));
        // The FI product appears for both insects and diseases, with its own trial rate for each
        // pest: 200 for aphids and 250 here.
        assertEquals("Imidacloprid + Triadimenol | N.R. N.R. | 250 12.50 | ", solution(1));
    }

    @Test
    public void solutionTitlesFoldTheirListsAndHomeReturnsHome()
    {
        home(MainActivity.MAINMENU_INSECTICIDE);
        tap("Wheat");
        next();
        tap("Aphids");
        next();
        View view = current().getView();
        // Each triple is a header, the list it folds and its arrow image: one click hides the list
        // and shows the down arrow, and a second click restores both.
        int[][] parts = { { R.id.selectedCropTitle, R.id.selectedCropList, R.id.selectedCropImage }, { R.id.selectedPestTitle, R.id.selectedPestList, R.id.selectedPestImage } };
        for (int[] part : parts)
        {
            view.findViewById(part[0]).performClick();
            assertEquals(View.GONE, view.findViewById(part[1]).getVisibility());
            assertEquals(R.drawable.down, Shadows.shadowOf(((ImageView) view.findViewById(part[2])).getDrawable()).getCreatedFromResId());
            view.findViewById(part[0]).performClick();
            assertEquals(View.VISIBLE, view.findViewById(part[1]).getVisibility());
            assertEquals(R.drawable.up, Shadows.shadowOf(((ImageView) view.findViewById(part[2])).getDrawable()).getCreatedFromResId());
        }
        // Folding and unfolding leaves the list contents unchanged.
        assertEquals("Aphids", rows(R.id.selectedPestList));

        MainActivity.menu.performIdentifierAction(R.id.btnHome, 0);
        idle();
        assertTrue(current() instanceof HomeFragment);
    }
}
