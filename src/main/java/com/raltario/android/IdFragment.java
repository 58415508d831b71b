/*
 * Drives a weed identification screen. The user marks features as yes, no or unknown, or sets a
 * size, and the screen narrows a species short list from the IDWeeds and [Names - Weeds] tables to
 * match. Feature groups are loaded once into items and shown in an expandable list. Value changes
 * reported by the adapter rebuild the short list in UpdateShortList, which keeps shortListCursor
 * open and shows its rows as clickable names. A question panel, driven by GetQuestionAsync, asks
 * about the feature value whose row count is closest to half the short list, writes each answer
 * back into items and keeps a navigable history in questions. Database work runs in Initialise
 * tasks, and the view changes it triggers are posted with runOnUiThread.
 */
package com.raltario.android;

import android.app.ActionBar;
import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FlowLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

/**
 * Item values use one code per state: for plain features 2 means yes, 0 no and 1 unknown; for size
 * items -1 means unset and any other value is the size to match.
 */
public class IdFragment extends Fragment {
    /**
     * Only the home menu item notifies these listeners, passing action 0.
     */
    private List<EventClassListener> _listeners = new ArrayList<EventClassListener>();
    /**
     * Replaces any registered listeners, so at most one is held at a time.
     */
    public synchronized void setEventListener(EventClassListener listener){
        _listeners.removeAll(_listeners);
        _listeners.add(listener);
    }

    /**
     * Feature groups, each with its values; built from the database on first load or restored from
     * the saved state, and indexed by IdQuestion.groupIndex and itemIndex.
     */
    ArrayList<IdGroup> items;
    View view;
    IdItemAdapter featuresItemAdapter;
    ExpandableListView featuresListView;
    /**
     * Asked questions in order; entries after currentQuestion are dropped when a new question is
     * asked from an earlier position.
     */
    ArrayList<IdQuestion> questions = new ArrayList<IdQuestion>();
    /**
     * -1 before any question is asked; questions.size(), one past the end, means no further
     * question was found.
     */
    int currentQuestion = -1;

    String speciesCodes = "";
    /**
     * Set once the user toggles the short list; after that its visibility stops following the
     * 20-species rule in UpdateShortList. Reset clears it.
     */
    boolean userModifiedShortListShow = false;
    /**
     * Current short list result; closed and replaced by each updating UpdateShortList call and
     * closed in onDestroy. Its count sizes each question, so it must exist before GetQuestionAsync
     * runs.
     */
    Cursor shortListCursor = null;
    /**
     * True from the opening of a new shortListCursor until its rows are drawn, so each cursor is
     * iterated once from its start.
     */
    boolean shortListNeedsUpdating = false;
    MenuItem.OnMenuItemClickListener btnHomeClickListener; // MainActivity sets it again on a rebuilt menu

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Result codes are 1 yes, 0 no and -1 skip, each recorded and followed by a new question; 2
     * back and 3 forward only move through the history. Any other value, such as -2, only shows
     * the current question, or asks the first one when currentQuestion is -1. The lookup runs in
     * doInBackground and the panel is refreshed in onPostExecute.
     */
    void GetQuestionAsync(final int Result){
        new Initialise(){
            @Override
            protected String doInBackground(String... sUrl) {
                // Yes stores 2, No stores 0 and Skip restores the neutral 1 on the questioned
                // item; currentQuestion must point at an existing question here.
                if (Result == -1 || Result == 0 || Result == 1) {
                    // Set value for current question
                    IdGroup currentGroup = items.get(questions.get(currentQuestion).groupIndex);
                    IdItem currentItem = currentGroup.values.get(questions.get(currentQuestion).itemIndex);
                    // The short list is requeried only when the stored value actually changes,
                    // e.g. answering Yes twice on the same item runs the query once.
                    if (currentItem.value != (Result == 1 ? 2 : (Result == 0 ? 0 : 1))) {
                        currentItem.value = (Result == 1 ? 2 : (Result == 0 ? 0 : 1));
                        UpdateShortList(true);
                    }
                }

                // Get new question
                if (currentQuestion == -1 || Result == -1 || Result == 0 || Result == 1) {
                    // Save current answer
                    if (currentQuestion != -1) {
                        // The answer is stored before the truncation below, which keeps questions
                        // 0 to currentQuestion. With currentQuestion at -1 it empties the list, as
                        // after a restore, where currentQuestion starts again at -1.
                        questions.get(currentQuestion).answer = Result;
                    }

                    // If we are NOT moving forward, delete all questions from current question + 1
                    while (questions.size() > currentQuestion + 1 && questions.size() > 0)
                        questions.remove(questions.size() - 1);

                    // Build long abstract where clause for previous answers
                    String abstractWhere = "";
                    String numericWhere = "";
                    // Each asked question excludes its own group, subgroup and value triple, so
                    // the same triple is not asked again in this history. The clauses start with
                    // AND because the main WHERE always has conditions before them.
                    for (int x = 0; x < questions.size(); x++) {
                        IdQuestion question = questions.get(x);
                        abstractWhere += "AND (GroupA <> '" + items.get(question.groupIndex).group +
                                "' OR SubGroup <> '" + items.get(question.groupIndex).subgroup +
                                "' OR ValueA <> '" + items.get(question.groupIndex).values.get(question.itemIndex).title + "') ";
                    }
                    // Restricts candidate rows to species that still match every set value,
                    // mirroring UpdateShortList with IN subqueries: size items need ValueA <= size
                    // <= MaxSize, yes values require the value and no values exclude it.
                    for (int x = 0; x < items.size(); x++){
                        IdGroup group = items.get(x);
                        for (int y = 0; y < group.values.size(); y++){
                            IdItem item = group.values.get(y);
                            if (item.numeric && item.value != -1)
                                numericWhere += "AND SpeciesCode IN (SELECT SpeciesCode FROM IDWeeds AS B WHERE B.GroupA='" + group.group +
                                        "' AND B.SubGroup='" + item.title + "' AND CAST(ValueA AS DOUBLE) <= " + String.valueOf(item.value) +
                                        " AND B.MaxSize >= " + String.valueOf(item.value) + ") ";
                            else if (!item.numeric && item.value != 1)
                                numericWhere += "AND SpeciesCode " + (item.value == 0 ? "NOT " : "") + "IN (SELECT SpeciesCode FROM IDWeeds AS B WHERE B.GroupA='" + group.group +
                                        "' AND B.SubGroup='" + group.subgroup + "' AND B.ValueA='" + item.title + "') ";
                        }
                    }

                    // Get new question
                    String SQL =
                            // Select groupA and subgroup and valueA
                            "SELECT GroupA, SubGroup, ValueA, Abs(" + String.valueOf(shortListCursor.getCount() / 2) + "-Count(*)) " +
                                    // Get current set
                                    "FROM IDWeeds " +
                                    "WHERE SubGroup <> 'Thickness' AND Subgroup <> 'Length' AND Subgroup <> 'Width' AND Subgroup <> 'Height' " +
                                    // Add where clause for abstracts and previous answers
                                    abstractWhere + numericWhere +
                                    // Group
                                    "GROUP BY GroupA, SubGroup, ValueA " +
                                    // Order by best question to ask
                                    "ORDER BY Abs(" + String.valueOf(shortListCursor.getCount() / 2) + "-Count(*)) " +
                                    "LIMIT 1";
                    // Picks the single value whose row count is nearest half the short list. E.g.
                    // with 30 species the target is 15, so a value on 14 rows (score 1) wins over
                    // one on 20 rows (score 5). The four size subgroups are never offered as
                    // questions.
                    Cursor cursor = Database.database.rawQuery(SQL, null);
                    // Both indexes stay -1 unless the returned group, subgroup and value are all
                    // found in items.
                    int groupIndex = -1;
                    int valueIndex = -1;
                    String groupA = "";
                    String subGroupA = "";
                    String valueA = "";
                    // Only the first row matters because the query ends with LIMIT 1.
                    if (cursor.moveToNext()) {
                        groupA = cursor.getString(0);
                        subGroupA = cursor.getString(1);
                        valueA = cursor.getString(2);
                        // Get the indexes from the data
                        for (int x = 0; x < items.size(); x++) {
                            // Matched against the raw SubGroup; size rows are grouped under Size
                            // in items but are excluded from the query, so this lookup only
                            // concerns plain features.
                            if (items.get(x).group.equals(groupA) && items.get(x).subgroup.equals(subGroupA)) {
                                groupIndex = x;
                                for (int y = 0; y < items.get(x).values.size(); y++) {
                                    if (items.get(x).values.get(y).title.equals(valueA)) {
                                        valueIndex = y;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    cursor.close();

                    // Add question
                    if (groupIndex == -1 || valueIndex == -1) {
                        // No candidate is left: currentQuestion moves one past the end, which
                        // onPostExecute shows as no more questions.
                        currentQuestion = questions.size();
                    } else {
                        questions.add(new IdQuestion(groupIndex, valueIndex));
                        currentQuestion = questions.size() - 1;
                    }
                }
                // If we are moving forward, increment to the current question
                if (Result == 3){
                    // Forward stops at the last question and back stops at the first; neither runs
                    // a new query.
                    if (currentQuestion != questions.size() - 1)
                        currentQuestion++;
                }
                // If we are moving backward, decrement to the current question
                if (Result == 2){
                    if (currentQuestion != 0)
                        currentQuestion--;
                }
                return null;
            }
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                final ImageView icQuestion = (ImageView)view.findViewById(R.id.icQuestion);
                final TextView lblQuestion = (TextView)view.findViewById(R.id.lblQuestion);
                final Button btnSkip = (Button)view.findViewById(R.id.btnSkip);
                final Button btnYes = (Button)view.findViewById(R.id.btnYes);
                final Button btnNo = (Button)view.findViewById(R.id.btnNo);
                final Button btnBack = (Button)view.findViewById(R.id.btnBack);
                final Button btnForward = (Button)view.findViewById(R.id.btnForward);

                // Enable/disable buttons
                btnBack.setEnabled(currentQuestion > 0);
                // Back needs an earlier question and Forward a later one. The answer buttons need
                // a current question, not the one-past-the-end state.
                btnForward.setEnabled(currentQuestion < questions.size()-1);
                btnSkip.setEnabled(currentQuestion < questions.size());
                btnYes.setEnabled(currentQuestion < questions.size());
                btnNo.setEnabled(currentQuestion < questions.size());

                if (currentQuestion == questions.size()) {
                    // Update icon
                    icQuestion.setVisibility(View.INVISIBLE);
                    // Update label
                    lblQuestion.setText("No more questions.");
                } else {
                    // Get current group
                    IdGroup currentGroup = items.get(questions.get(currentQuestion).groupIndex);
                    // Get current item
                    IdItem currentItem = currentGroup.values.get(questions.get(currentQuestion).itemIndex);
                    // Update buttons
                    btnYes.setText(currentItem.value == 2 ? Html.fromHtml("<b>Yes</b>") : "Yes");
                    // The stored value is shown in bold, e.g. an item at 2 shows Yes in bold; at
                    // the neutral 1 neither label is bold.
                    btnNo.setText(currentItem.value == 0 ? Html.fromHtml("<b>No</b>") : "No");
                    // Update label
                    lblQuestion.setText("Is " + currentGroup.group + " " + currentGroup.subgroup + " " + currentItem.title + "?");
                    // Update image
                    if (currentItem.icon == 0) {
                        // Icon 0 means the item has no image.
                        icQuestion.setVisibility(View.INVISIBLE);
                    } else {
                        icQuestion.setVisibility(View.VISIBLE);
                        icQuestion.setImageResource(currentItem.icon);
                    }
                }
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.id, container, false);

        // Restores feature values and question history; currentQuestion is not part of the saved
        // state and stays -1.
        if (savedInstanceState != null) {
            items = (ArrayList<IdGroup>)Serializer.deserializeObject((byte[])savedInstanceState.getSerializable("items"));
            questions = (ArrayList<IdQuestion>)Serializer.deserializeObject((byte[])savedInstanceState.getSerializable("questions"));
        }

        // The shared activity menu is rebuilt for this screen; the wizard item is shown only in
        // developer mode.
        MainActivity.menu.clear();
        MainActivity.activity.getMenuInflater().inflate(R.menu.idmenu, MainActivity.menu);
        MenuItem item = MainActivity.menu.findItem(R.id.idwizard);
        item.setVisible(MainActivity.developer);

        // Set menu item action listener
        item = MainActivity.menu.findItem(R.id.btnHome);
        // Home notifies the registered listeners with action 0 and always consumes the click.
        item.setOnMenuItemClickListener(btnHomeClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Iterator<EventClassListener> i = _listeners.iterator();
                while(i.hasNext()){
                    i.next().handleEventClassEvent(this, new EventObject(this), 0);
                }
                return true;
            }
        });

        MainActivity.actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        MainActivity.actionBar.setCustomView(R.layout.idactionbar);

        // The same task body serves both load paths. It runs as a task on first load, or is called
        // directly when items already exist.
        Initialise initialise = new Initialise() {
            @Override
            protected String doInBackground(String... sUrl) {
                // Load abstracts
                if (items == null)
                {
                    // Create list
                    items = new ArrayList<IdGroup>();

                    // Get abstracts from database
                    Cursor cursor = Database.database.rawQuery("SELECT DISTINCT GroupA, CASE WHEN MaxSize IS NOT NULL THEN 'Size' ELSE SubGroup END AS SubGroup2, CASE WHEN MaxSize IS NOT NULL THEN SubGroup ELSE ValueA END AS Value2 FROM [IDWeeds] ORDER BY GroupA, SubGroup2, Value2", null);
                    // The query turns each row with a MaxSize into a Size group whose value is its
                    // SubGroup, so size measurements become numeric items. Rows arrive sorted so
                    // each group's values are contiguous, and a new IdGroup starts whenever group
                    // or subgroup changes.
                    int gIndex = -1;
                    while (cursor.moveToNext())
                    {
                        // New group?
                        if (gIndex == -1 || !items.get(gIndex).group.equals(cursor.getString(0)) || !items.get(gIndex).subgroup.equals(cursor.getString(1)))
                        {
                            // Increment group
                            gIndex++;
                            // Add group
                            items.add(new IdGroup(cursor.getString(0), cursor.getString(1)));
                            // Special case for months
                            if (cursor.getString(2).equalsIgnoreCase("april"))
                            {
                                // A group whose first sorted value is April is filled with all
                                // twelve months in calendar order instead of the database values.
                                items.get(gIndex).values.add(new IdItem("January", false));
                                items.get(gIndex).values.add(new IdItem("February", false));
                                items.get(gIndex).values.add(new IdItem("March", false));
                                items.get(gIndex).values.add(new IdItem("April", false));
                                items.get(gIndex).values.add(new IdItem("May", false));
                                items.get(gIndex).values.add(new IdItem("June", false));
                                items.get(gIndex).values.add(new IdItem("July", false));
                                items.get(gIndex).values.add(new IdItem("August", false));
                                items.get(gIndex).values.add(new IdItem("September", false));
                                items.get(gIndex).values.add(new IdItem("October", false));
                                items.get(gIndex).values.add(new IdItem("November", false));
                                items.get(gIndex).values.add(new IdItem("December", false));
                                // Skipping data for months. Breaking out of loop when all months are read.
                                while (cursor.moveToNext() && items.get(gIndex).group.equals(cursor.getString(0)) && items.get(gIndex).subgroup.equals(cursor.getString(1))) ;
                                // If we have read outside of the months then go back one to continue processing
                                if (!cursor.isAfterLast())
                                    cursor.moveToPrevious();
                                // The skip loop stops on the next group's first row, and stepping
                                // back one lets the outer moveToNext read that row again. Continue
                                // avoids adding April a second time as a plain value.
                                continue;
                            }
                        }

                        // Add value to group
                        items.get(gIndex).values.add(new IdItem(cursor.getString(2), cursor.getString(1).equalsIgnoreCase("size")));
                    }
                    cursor.close();
                }

                // The views and handlers are wired here as well, so they exist in both load paths.
                featuresListView = (ExpandableListView) view.findViewById(R.id.features);
                featuresItemAdapter = new IdItemAdapter(MainActivity.activity, items);
                final IdItemAdapter ia = featuresItemAdapter;
                featuresListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    // A tap cycles the value: 2 wraps to 0 and anything else goes up by one. A
                    // neutral 1 becomes yes (2), then no (0), then neutral again.
                    public boolean onChildClick(ExpandableListView parent, android.view.View v, int groupPosition, int childPosition, long id) {
                        // Get item
                        IdItem item = (IdItem)ia.getChild(groupPosition, childPosition);
                        // Set new value
                        if (item.value == 2)
                            item.value = 0;
                        else
                            item.value++;
                        // Refresh
                        ia.notifyDataSetChanged();
                        // Returning false leaves the list's default child click handling in place.
                        return false;
                    }
                });
                // Value changes reported by the adapter rebuild the short list in a background
                // task, keeping its current visibility.
                featuresItemAdapter.setOnValuesChanged(new EventClassListener() {
                    @Override
                    public boolean handleEventClassEvent(Object map, EventObject e, int action) {
                        UpdateShortListAsync(true);
                        return true;
                    }
                });

                // Create event handlers
                ((Button)view.findViewById(R.id.selectedTitle)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // User changed the short list visibility
                        userModifiedShortListShow = true;
                        // Passing the inverted visibility with update false toggles the list
                        // without a requery; the flag set above stops the count rule from
                        // overriding the user's choice.
                        UpdateShortListAsync(false, !getShortListVisibility());
                    }
                });
                ((Button)view.findViewById(R.id.featuresTitle)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The features visibility is read before it changes, so the two panels
                        // swap. Visible features give way to questions, and hidden features come
                        // back and hide the questions.
                        ShowQuestions(getFeaturesVisibility());
                        ShowFeatures(!getFeaturesVisibility());
                    }
                });
                ((Button)view.findViewById(R.id.questionsTitle)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Mirror of the features toggle, reading the questions visibility before
                        // changing it.
                        ShowFeatures(getQuestionsVisibility());
                        ShowQuestions(!getQuestionsVisibility());
                    }
                });
                ((Button)view.findViewById(R.id.btnYes)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The answer buttons pass 1 (yes), 0 (no) and -1 (skip) to
                        // GetQuestionAsync.
                        GetQuestionAsync(1);
                    }
                });
                ((Button)view.findViewById(R.id.btnNo)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GetQuestionAsync(0);
                    }
                });
                ((Button)view.findViewById(R.id.btnSkip)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GetQuestionAsync(-1);
                    }
                });
                ((Button)view.findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Back and forward pass 2 and 3, which only move through the asked
                        // questions.
                        GetQuestionAsync(2);
                    }
                });
                ((Button)view.findViewById(R.id.btnForward)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GetQuestionAsync(3);
                    }
                });

                // Populate short list view
                UpdateShortList(true);

                return speciesCodes;
            }
            @Override
            protected void onPostExecute(String result) {
                featuresListView.setAdapter(featuresItemAdapter);
                super.onPostExecute(result);
            }
        };
        // Load abstracts
        if (items == null && savedInstanceState == null) {
            // First load reads the database in a background task.
            initialise.execute();
        } else {
            // With items already present, the body skips the group load and runs synchronously, so
            // the adapter can be attached right away.
            initialise.doInBackground();
            featuresListView.setAdapter(featuresItemAdapter);
            // The panels are restored once the short list exists: opening the questions asks
            // a question sized on it.
            if (savedInstanceState != null) {
                ShowShortList(savedInstanceState.getBoolean("shortlistvisibility"));
                ShowQuestions(savedInstanceState.getBoolean("questionsvisibility"));
                ShowFeatures(savedInstanceState.getBoolean("featuresvisibility"));
            }
        }

        return view;
    }

    /**
     * Items and questions are stored as serialized byte arrays, together with the three panel
     * visibilities; currentQuestion is not saved.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("items", Serializer.serializeObject(items));
        outState.putSerializable("questions", Serializer.serializeObject(questions));
        outState.putBoolean("shortlistvisibility", getShortListVisibility());
        outState.putBoolean("questionsvisibility", getQuestionsVisibility());
        outState.putBoolean("featuresvisibility", getFeaturesVisibility());
    }

    /**
     * Numeric items go back to -1 and plain ones to the neutral 1, the states the short list query
     * treats as unset.
     */
    public void Reset() {
        // Collapse groups and reset all values and visibility's
        for (int x = 0; x < items.size(); x++) {
            for (IdItem item : items.get(x).values)
                item.value = (item.numeric ? -1 : 1);
            featuresListView.collapseGroup(x);
        }
        // Hiding the list and clearing userModifiedShortListShow hands visibility back to the
        // count rule.
        ShowShortList(false);
        // Reset selections
        featuresListView.setSelectionAfterHeaderView();
        userModifiedShortListShow = false;
        // Reset to display default image
        featuresItemAdapter.notifyDataSetChanged();
        // Reset all the questions
        questions.clear();
        // With the history cleared, -1 makes the next lookup ask a fresh first question; that
        // lookup starts only if the questions panel is open.
        currentQuestion = -1;
        if (getQuestionsVisibility())
            GetQuestionAsync(-2);
    }

    public void Wizard() {
        // Leads the user through the questions: their panel takes the features' place and asks
        ShowFeatures(false);
        ShowQuestions(true);
    }

    /**
     * Only VISIBLE counts as shown; GONE and INVISIBLE both read as hidden.
     */
    boolean getShortListVisibility(){
        return ((FlowLayout) view.findViewById(R.id.flshortlist)).getVisibility() == View.VISIBLE;
    }
    boolean getQuestionsVisibility(){
        return ((LinearLayout) view.findViewById(R.id.questionsLayout)).getVisibility() == View.VISIBLE;
    }
    boolean getFeaturesVisibility(){
        return ((ExpandableListView) view.findViewById(R.id.features)).getVisibility() == View.VISIBLE;
    }
    /**
     * Hidden panels use GONE so they take no space; the arrow icon shows up when a panel is open
     * and down when it is closed.
     */
    void ShowShortList(boolean show){
        // Make sure the visibility needs changing
        if (show != getShortListVisibility()) {
            ((FlowLayout)view.findViewById(R.id.flshortlist)).setVisibility(show ? View.VISIBLE : View.GONE);
            ((ImageView) view.findViewById(R.id.selectedImage)).setImageResource(show ? R.drawable.up : R.drawable.down);
        }
    }
    void ShowQuestions(boolean show){
        // Make sure the visibility needs changing
        if (show != getQuestionsVisibility()) {
            // Opening starts a lookup with -2, which shows the current question or asks the first
            // when none exists.
            if (show)
                GetQuestionAsync(-2);
            ((LinearLayout) view.findViewById(R.id.questionsLayout)).setVisibility(show ? View.VISIBLE : View.GONE);
            ((ImageView) view.findViewById(R.id.questionsImage)).setImageResource(show ? R.drawable.up : R.drawable.down);
        }
    }
    void ShowFeatures(boolean show){
        // Make sure the visibility needs changing
        if (show != getFeaturesVisibility())
        {
            ((ExpandableListView)view.findViewById(R.id.features)).setVisibility(show ? View.VISIBLE : View.GONE);
            ((ImageView) view.findViewById(R.id.featuresImage)).setImageResource(show ? R.drawable.up : R.drawable.down);
        }
    }

    /**
     * Reads the current visibility on the calling thread, before the task starts, and passes it
     * on.
     */
    void UpdateShortListAsync(final boolean update){
        UpdateShortListAsync(update, getShortListVisibility());
    }
    /**
     * Runs the query through an Initialise task; UpdateShortList posts its view changes with
     * runOnUiThread, so it can run inside the task.
     */
    void UpdateShortListAsync(final boolean update, final boolean showShortList){
        new Initialise(){
            @Override
            protected String doInBackground(String... sUrl) {
                UpdateShortList(update, showShortList);
                return null;
            }
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
            }
        }.execute();
    }
    void UpdateShortList(final boolean update){
        UpdateShortList(update, getShortListVisibility());
    }
    /**
     * With update true the cursor is requeried from the current item values. With update false,
     * only the count label and visibility are refreshed, unless an earlier cursor is still waiting
     * to be drawn.
     */
    void UpdateShortList(final boolean update, boolean showShortList) {
        // Update the list
        if (update) {
            String SQL = "";
            // Scroll through all the abstracts
            for (int x = 0; x < items.size(); x++) {
                // Get group
                IdGroup group = items.get(x);
                for (int y = 0; y < group.values.size(); y++) {
                    // Get item
                    IdItem item = group.values.get(y);
                    // Update SQL
                    if (item.numeric && item.value != -1) {
                        // Each condition is wrapped in parentheses so conditions can be chained
                        // with a bare AND. A size item matches species that have a row for that
                        // measurement whose range from ValueA to MaxSize contains the value, e.g.
                        // 30 matches a range of 10 to 40.
                        SQL += (SQL.isEmpty() ? "" : "AND") +
                                // Add where condition for numeric value
                                "(" +
                                "EXISTS (SELECT SpeciesCode FROM IDWeeds WHERE A.SpeciesCode=IDWeeds.SpeciesCode AND GroupA='" + group.group +
                                "' AND SubGroup='" + item.title + "' AND CAST(ValueA AS DOUBLE) <= " + String.valueOf(item.value) + " AND MaxSize >= " + String.valueOf(item.value) + ")" +
                                ")";
                    } else if (!item.numeric && item.value != 1) {
                        // A no (0) excludes species with this value and a yes (2) requires it; a
                        // neutral 1 adds no condition.
                        SQL += (SQL.isEmpty() ? "" : "AND") +
                                // Add where condition for value
                                "(" +
                                (item.value == 0 ? "NOT " : "") +
                                "EXISTS (SELECT SpeciesCode FROM IDWeeds WHERE A.SpeciesCode=IDWeeds.SpeciesCode AND GroupA='" + group.group +
                                "' AND SubGroup='" + group.subgroup + "' AND ValueA='" + item.title + "')" +
                                ")";
                    }
                }
            }
            // Build the short list query, filtered only when conditions exist
            SQL = "SELECT A.SpeciesCode, A.HGName AS " + (Settings.cropsList == Settings.LIST_SCIENTIFIC ? "Name2" : "Name1") +
                    ", Genus || ' ' || Species AS " + (Settings.cropsList == Settings.LIST_SCIENTIFIC ? "Name1" : "Name2") + ", A.FamilyType, A.CSIROName, A.DescFile FROM [Names - Weeds] AS A" + (SQL.isEmpty() ? "" : " WHERE " + SQL);
            // Close cursor if needed
            if (shortListCursor != null)
                shortListCursor.close();
            // Open new cursor
            shortListCursor = Database.database.rawQuery(SQL, null);
            // The new cursor must be drawn. Name1 is the displayed name: Genus and Species when
            // Settings.cropsList is LIST_SCIENTIFIC, and HGName otherwise.
            shortListNeedsUpdating = true;
        }

        // Unless the user toggled it, the list opens for 20 or fewer species, e.g. 12 matches show
        // it and 25 hide it.
        if (!userModifiedShortListShow)
            showShortList = shortListCursor.getCount() <= 20;
        // Update the page
        if (showShortList && shortListNeedsUpdating) {
            // Cleared first, so a new cursor is iterated only once, starting from its position
            // before the first row.
            shortListNeedsUpdating = false;
            final FlowLayout myLayout = (FlowLayout) view.findViewById(R.id.flshortlist);
            // index follows each row's cursor position and is stored as the view's tag, so a click
            // can return to that row.
            int index = 0;
            if (shortListCursor.getCount() > 0) // Any data?
                while (shortListCursor.moveToNext()) {
                    // Add view
                    final View hiddenInfo = MainActivity.activity.getLayoutInflater().inflate(R.layout.idshortlist, myLayout, false);
                    TextView title = (TextView) hiddenInfo.findViewById(R.id.title);
                    // Set the click listener to show information
                    hiddenInfo.setTag(index++);
                    // The last name ends with a full stop; every other name ends with a full stop
                    // and a space.
                    title.setText(shortListCursor.getString(shortListCursor.getColumnIndex("Name1")) + (shortListCursor.isLast() ? "." : ". "));
                    hiddenInfo.setOnClickListener(new View.OnClickListener() {
                        // A click moves the shared cursor to the tagged row and reads its columns
                        // to open the details dialog.
                        @Override
                        public void onClick(View view) {
                            // Move cursor to item clicked
                            shortListCursor.moveToPosition((Integer) view.getTag());
                            // Create item to show
                            SelectedItemDetails selectedItem = new SelectedItemDetails(
                                    shortListCursor.getString(shortListCursor.getColumnIndex("SpeciesCode")),
                                    shortListCursor.getString(shortListCursor.getColumnIndex("Name1")),
                                    shortListCursor.getString(shortListCursor.getColumnIndex("Name2")),
                                    shortListCursor.getInt(shortListCursor.getColumnIndex("FamilyType")),
                                    shortListCursor.getString(shortListCursor.getColumnIndex("CSIROName")),
                                    shortListCursor.getString(shortListCursor.getColumnIndex("DescFile"))
                            );
                            ListFragment.showInformationDialog(selectedItem, false, R.color.red, R.drawable.weed);
                        }
                    });

                    // The first row's runnable sets the count title and clears the old views
                    // before any new view is added. Runnables run in the order they are posted, so
                    // later rows land after it.
                    final boolean firstTime = index == 1;
                    // Clear old values and show the view
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (firstTime) {
                                ((Button) view.findViewById(R.id.selectedTitle)).setText(Html.fromHtml("<i><b>&nbsp;Weeds short list</b> (" + String.valueOf(shortListCursor.getCount()) + "</i>)"));
                                myLayout.removeAllViews();
                                ShowShortList(true);
                            }
                            myLayout.addView(hiddenInfo);
                        }
                    });
                }
            else
                MainActivity.activity.runOnUiThread(new Runnable() {
                    // With no matching species the list is emptied but still shown, with a count
                    // of 0.
                    @Override
                    public void run() {
                        ((Button) view.findViewById(R.id.selectedTitle)).setText(Html.fromHtml("<i><b>&nbsp;Weeds short list</b> (" + String.valueOf(shortListCursor.getCount()) + "</i>)"));
                        myLayout.removeAllViews();
                        ShowShortList(true);
                    }
                });
        } else {
            // Copied into a final local so the runnable can use it; this path only updates the
            // count and visibility and leaves drawn views as they are.
            final boolean showShortList2 = showShortList;
            MainActivity.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((Button) view.findViewById(R.id.selectedTitle)).setText(Html.fromHtml("<i><b>&nbsp;Weeds short list</b> (" + String.valueOf(shortListCursor.getCount()) + "</i>)"));
                    ShowShortList(showShortList2);
                }
            });
        }
    }

    public void onDestroy() {
        // Releases the short list cursor, which stays open so clicks on the list can read rows.
        if (shortListCursor != null)
            shortListCursor.close();
        super.onDestroy();
    }
}
