/*
 * Shows one record's header and a paged thread of its comments, and lets the signed-in user post
 * comments and delete their own. onCreate reads the record id from the intent and submits a record
 * request to the executor. Its result fills the header in bindHeader, which starts loadComments.
 * Each page is inserted above the rows already shown, and stopping a scroll at the top asks for
 * the next older page. The adapter's rows are the shared state: they supply the oldest comment id,
 * the known author ids and author lookups. Each Future field is cancelled before its request is
 * resubmitted and again in onDestroy.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.location.ViewHelper;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.AddCommentRequest;
import eu.branevex.peakfinder.request.GetCommentsRequest;
import eu.branevex.peakfinder.request.RemoveCommentRequest;
import eu.branevex.peakfinder.request.GetRecordRequest;
import eu.branevex.peakfinder.binding.ActivityCommentsBinding;
import eu.branevex.peakfinder.layout.CommentView;
import eu.branevex.peakfinder.model.Comment;
import eu.branevex.peakfinder.model.LoadCache;
import eu.branevex.peakfinder.model.PeakStats;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.PointList;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.RecordComment;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.ArrayList;
import java.util.concurrent.Future;

public class CommentsActivity extends PFActivity implements AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {

    ActivityCommentsBinding b;
    /**
     * Stays null until the record request returns; bindHeader reads it, so it must only run after
     * that assignment.
     */
    private Record record=null;

    CommentAdapter commentAdapter;
    private int placeholderCount=0;
    private int recordId =0;
    private boolean initialLoad=true;

    /**
     * Page size sent with every comments request; a reply shorter than this ends paging.
     */
    private final int pageSize=10;
    private boolean endReached=false;
    /**
     * One cache instance is passed to both the add and the fetch requests.
     */
    private LoadCache lc =new LoadCache();


    /**
     * Handles to the running requests, one per kind, so a resubmission or onDestroy can cancel the
     * earlier one with interruption.
     */
    private Future<?> recordLoad =null;
    private Future<?> commentsLoad =null;
    private Future<?> submitTask =null;
    private Future<?> deleteTask =null;

    /**
     * Filled by the scroll listener; submitComment reads them to decide whether to follow a new
     * comment.
     */
    private int scrollState =0;
    private int firstVisible =0;
    private int visibleCount =0;
    int totalCount=0;

    private void submitComment(){
        // Trimming comes first, so text made only of whitespace reaches the empty check as length
        // 0. The collapse needs a loop because replaceAll does not rescan its output: four
        // newlines become three after one pass and two after the second.
        String commentText=b.commentText.getText().toString().trim();
        // collapse runs of blank lines to a single blank line
        while(commentText.contains("\n\n\n"))
            commentText=commentText.replaceAll("\n\n\n", "\n\n");

        if(commentText.length()==0){
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_text), Toast.LENGTH_SHORT).show();
            return;
        }

        if(submitTask!=null)
            submitTask.cancel(true);

        // The send icon is swapped for a spinner until either callback restores it.
        b.addComment.setVisibility(View.GONE);
        b.progress.setVisibility(View.VISIBLE);

        // only follow the new comment if the list was scrolled to its end
        final boolean scrollToEnd=firstVisible + visibleCount == totalCount;

        // Only the record id and text are filled in here; the comment in the reply is what gets
        // shown.
        RecordComment c=new RecordComment();
        c.recordId =recordId;
        c.text =commentText;

        submitTask =executor.submit(new AddCommentRequest(getApplicationContext(), c, lc, new BaseRequest.Callback<RecordComment>() {
            @Override
            public Context getErrorContext(Response response) {
                // On failure the typed text is kept, so the user can retry.
                b.addComment.setVisibility(View.VISIBLE);
                b.progress.setVisibility(View.GONE);
                return getApplicationContext();
            }

            @Override
            public void onResult(RecordComment result, Response response) {
                b.addComment.setVisibility(View.VISIBLE);
                b.progress.setVisibility(View.GONE);
                // The new comment is appended as the last row. The scroll target is position
                // totalCount: with 10 rows it is index 10, which is the added comment.
                commentAdapter.add(result);
                b.commentText.setText("");
                b.listView.post(new Runnable() {
                    @Override
                    public void run() {
                        if(scrollToEnd)
                            b.listView.smoothScrollToPosition(totalCount);
                    }
                });
            }
        }));
    }

    private void loadComments(){
        // Once paging has ended, each further call only shows a toast, so reaching the top again
        // sends no new request.
        if(endReached)
        {
            if(commentAdapter.getCount()==0)
                Toast.makeText(getApplicationContext(), getString(R.string.No_comments), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getApplicationContext(), getString(R.string.No_more_comments), Toast.LENGTH_SHORT).show();

            return;
        }
        if(commentsLoad !=null)
            commentsLoad.cancel(true);

        // fetch the page of comments older than the oldest one shown
        long olderThanCommentId=0;
        if(commentAdapter.getCount()>0) {
            Comment firstComment=commentAdapter.getItem(0);
            if(firstComment!=null)
                olderThanCommentId=firstComment.id;
        }

        commentAdapter.getCount();

        // Ids are gathered before the request is built, so they match the rows shown when paging
        // started.
        ArrayList<Integer> knownUIDs=collectUserIds();
        commentsLoad =executor.submit(new GetCommentsRequest(getApplicationContext(), recordId, olderThanCommentId, false, -1, 0, pageSize, lc, knownUIDs, new BaseRequest.Callback<PointList>() {
            @Override
            public Context getErrorContext(Response response) {
                b.progressOverlayComments.hide();
                return getApplicationContext();
            }

            @Override
            public void onResult(PointList result, Response response) {
                b.progressOverlayComments.hide();

                // authors already known locally are not sent again
                for (RecordComment c : result) {
                    if (c.user == null)
                        c.user = findAuthorById(c.userId);
                }


                // On a later page, position result.size() is the row that was first before the
                // insert, so the reader stays in place. On the first page, -1 skips scrolling and
                // the stack-from-bottom list shows its end.
                final int scrollTo = commentAdapter.getCount()>0 ? result.size() : -1;
                // Inserting each item at index 0 reverses the order: a result of [c3, c2, c1]
                // leaves the list starting c1, c2, c3.
                for (RecordComment c : result)
                    commentAdapter.insert(c, 0);

                // With pageSize 10, a reply of 7 ends paging, while a reply of exactly 10 allows
                // one more request even if nothing older remains.
                endReached = result.size() == 0 || result.size() < pageSize;

                b.listView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scrollTo != -1)
                            b.listView.smoothScrollToPositionFromTop(scrollTo, 0, 0);
                        // Keeps requesting older pages from inside the callback until canScroll reports
                        // true for the list or the end is reached.
                        if (!ViewHelper.canScroll(b.listView) && !endReached)
                            loadComments();
                    }
                });
                initialLoad = false;
            }
        }));
        b.progressOverlayComments.show();
    }

    /**
     * The extra key must match the one onCreate reads; a missing id or an id of 0 closes the
     * activity.
     */
    public static Intent createIntent(Context context, int recordId){
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("recordId", recordId);
        return intent;
    }

    /**
     * Must run after record is assigned. Starts the first comments request, so comments are only
     * fetched once the record exists.
     */
    private void bindHeader(){
        b.progressOverlay.hide();
        b.title.setText(record.getPeakNamesText(getApplicationContext()));
        b.description.setText(record.description);

        if(record.getUser()!=null) {
            b.profilePic.setProfilePicture(record.getUser());
            b.profilePic.setTag(record.getUser().getProfilePictureUrl());
            // Tapping the profile picture shows the URL stored in the view's tag as a toast.
            b.profilePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = (String) view.getTag();
                    Toast.makeText(getApplicationContext(), url, Toast.LENGTH_SHORT).show();
                }
            });
        }
        loadComments();
    }

    /**
     * Removes only the first row whose id matches, scanning from the top. It returns false if no
     * row has that id, for example when the row is already gone.
     */
    private boolean removeCommentById(long removedId){
        for(int i = 0; i< commentAdapter.getCount(); i++) {
            RecordComment c = commentAdapter.getItem(i);
            if (c != null) {
                if (c.id == removedId) {
                    commentAdapter.remove(c);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the user object of the first row by that author, which may itself be null, or null
     * when no row matches.
     */
    public UserProfile findAuthorById(int userId){
        for(int i = 0; i< commentAdapter.getCount(); i++) {
            Comment c = commentAdapter.getItem(i);
            if (c != null) {
                if (c.userId == userId)
                    return c.user;
            }
        }
        return null;
    }

    /**
     * Returns each author id once, in the order the author first appears in the list.
     */
    public ArrayList<Integer> collectUserIds(){
        ArrayList<Integer> out=new ArrayList<>();
        for(int i = 0; i< commentAdapter.getCount(); i++) {
            Comment c = commentAdapter.getItem(i);
            if ((c != null) && (!out.contains(c.userId))) {
                out.add(c.userId);
            }
        }
        return out;
    }

    /**
     * The resource id given to the constructor is not used for layout, because getView always
     * builds or reuses a CommentView itself.
     */
    class CommentAdapter extends ArrayAdapter<RecordComment
            > {

        public CommentAdapter(@NonNull Context context, int resource) {
            super(context, resource);
        }

        @NonNull
        @Override
        public android.view.View getView(int position, @Nullable android.view.View convertView, @NonNull ViewGroup parent){
            RecordComment c=getItem(position);
            // A recycled row is reused as is and only gets new content when the item is not null.
            if (convertView == null) {
                convertView = new CommentView(getContext());
                convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            CommentView ph=((CommentView) convertView);
            if(c!=null){
                ph.setComment(c);
            }
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b = ActivityCommentsBinding.inflate(getLayoutInflater());
        setContentView(b.getRoot());
        initialLoad=true;

        setSupportActionBar(b.toolbar);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Stack-from-bottom with normal transcript mode keeps the newest rows at the bottom and
        // follows appends while the user is already at the end.
        commentAdapter=new CommentAdapter(this, 0);
        b.listView.setStackFromBottom(true);
        b.listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        b.listView.setAdapter(commentAdapter);
        b.listView.setOnScrollListener(this);
        b.listView.setOnItemLongClickListener(this);


        b.title.setText("");
        b.description.setText("");
        b.commentText.setText("");
        b.addCommentIco.setColorFilter(getResources().getColor(R.color.gray), android.graphics.PorterDuff.Mode.SRC_IN);
        // The send icon turns accent-coloured only while the input holds text other than
        // whitespace. Tapping it while gray still calls submitComment, which rejects the empty
        // text.
        b.commentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length()==0) {
                    b.addCommentIco.setColorFilter(getResources().getColor(R.color.gray), android.graphics.PorterDuff.Mode.SRC_IN);
                } else {
                    b.addCommentIco.setColorFilter(getResources().getColor(R.color.accent), android.graphics.PorterDuff.Mode.SRC_IN);
                }
            }
        });
        b.addCommentIco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitComment();
            }
        });

        Intent i = getIntent();
        // The assignment inside the condition stores the id as a side effect, so recordId is set
        // whenever this check passes.
        if(!i.hasExtra("recordId") || (recordId =i.getIntExtra("recordId", 0))==0){
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_input_data), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if(recordLoad !=null)
            recordLoad.cancel(true);

        // Options sent with the record request; only the record itself is used afterwards.
        PeakStats stats = new PeakStats();
        stats.withTrack = false;
        stats.likesCount = 0;
        stats.commentsCount = 0;
        stats.picturesCount = 0;
        stats.picturesArea = -1;
        stats.peakOptions = new PictureSettings();
        stats.userOptions = new UserOptions();

        recordLoad =executor.submit(new GetRecordRequest(getApplicationContext(), recordId, stats, new BaseRequest.Callback<Record>() {
            @Override
            public Context getErrorContext(Response response) {
                // A failed record load shows the server message and closes the screen, since
                // nothing here works without the record.
                Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_SHORT).show();
                finish();
                return null;
            }

            @Override
            public void onResult(Record result, Response response) {
                CommentsActivity.this.record=result;
                bindHeader();
            }
        }));
    }

    @Override
    protected void onDestroy() {
        // Cancelling all four requests interrupts any that are still running after the activity
        // has gone.
        super.onDestroy();

        if(this.recordLoad !=null)
            this.recordLoad.cancel(true);
        if(this.commentsLoad !=null)
            this.commentsLoad.cancel(true);
        if(this.submitTask !=null)
            this.submitTask.cancel(true);
        if(this.deleteTask !=null)
            this.deleteTask.cancel(true);
    }

    /**
     * Long presses on another user's comment do nothing. Returning false reports the press as
     * unhandled even when the dialog opens.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
        final RecordComment comment = commentAdapter.getItem(position);
        if (comment!=null) {
            // only the author may delete a comment
            if (LoggedUser.getUserId(getApplicationContext())==comment.userId) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.Do_you_want_to_delete_this_comment)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(deleteTask!=null)
                                    deleteTask.cancel(true);
                                // The request is keyed by the comment's own id, and the row
                                // removed afterwards is the one matching the id the reply returns.
                                deleteTask=executor.submit(new RemoveCommentRequest(getApplicationContext(), comment.id, new BaseRequest.Callback<Long>() {
                                    @Override
                                    public Context getErrorContext(Response response) {
                                       return getApplicationContext();
                                    }

                                    @Override
                                    public void onResult(Long resultId, Response response) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.Comment_removed), Toast.LENGTH_SHORT).show();
                                        removeCommentById(resultId);
                                    }
                                }));
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).show();
            }
        }
        return false;
    }

    /**
     * Caches the latest scroll position; totalCount is also read by the delayed scroll after a
     * comment is posted.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisible = firstVisibleItem;
        this.visibleCount = visibleItemCount;
        this.totalCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        // reaching the top of the list loads older comments
        if (this.firstVisible == 0 && this.scrollState == SCROLL_STATE_IDLE) {
            loadComments();
        }
    }
}
