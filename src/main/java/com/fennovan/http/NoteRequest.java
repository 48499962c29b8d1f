/*
 * Fetches the full details of one note and writes them into NoteViewStore. The constructor posts
 * the project, user and note id and queues itself. processResponse parses the note's detail and
 * elements, counting comments, non-deleted images and videos, and reads the top-level s3Urls,
 * categories and issues. It then calls updateNote with the counts and coordinates, followed by
 * per-kind saves that run only for non-empty lists, apart from the audio and image-size saves.
 * Nothing is stored when the reply lacks note or NoteDetail.
 */
package com.fennovan.http;

import com.fennovan.NVContext;
import com.fennovan.model.Comment;
import com.fennovan.model.Element;
import com.fennovan.storage.NoteViewStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteRequest extends HttpRequest {
    protected String data;
    /**
     * Parses the CreationTime values of comments, videos and audio as UTC, set in the constructor.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Kept so that equals can tell requests for different notes apart.
     */
    long noteID;
    public NoteRequest(String user, String password, String userId,
                           int projectID, long noteID) {
        super();
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        setURL(NVContext.getServerURL() + NVContext.noteUrl);
        Map<String, String> map = new HashMap<>();
        map.put("ProjectId", String.valueOf(projectID));
        map.put("UserId", userId);
        map.put("Version", NVContext.getVersion());
        map.put("UniqueId", NVContext.getDeviceId());
        map.put("NoteId", String.valueOf(noteID));
        this.noteID = noteID;
        setPostData(map);
        cancelled = false;
        HttpManager.instance().queue(this);
    }
    @Override
    public synchronized boolean processResponse(HttpURLConnection request, boolean ignorePayload) throws Exception {
        if ( !ignorePayload ) {
            super.processResponse( request, ignorePayload );
            InputStream input = request.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            while (-1 != (bytesRead = input.read(buffer))) {
                bytes.write(buffer, 0, bytesRead);
            }
            bytes.close();
            byte[] body = bytes.toByteArray();
            String serverData = new String(body);
            JSONObject jsonObject = new JSONObject(serverData);
            JSONObject noteObject = jsonObject.optJSONObject("note");
            if(noteObject != null) {
                JSONObject noteDetail = noteObject.optJSONObject("NoteDetail");
                if( noteDetail != null ) {
                    String company = noteDetail.optJSONObject("UserInfo").getString("Company");
                    String actorId = noteDetail.optJSONObject("UserInfo").getString("ActorID");
                    int companyId = noteDetail.optJSONObject("UserInfo").getInt("CompanyID");
                    int transcribed = noteDetail.getInt("Transcribed");
                    // bucketName and notePath sit at the top level of the reply, not inside the
                    // note; optString gives an empty string when either is absent.
                    String bucketPart = jsonObject.optString("bucketName");
                    String notePath = jsonObject.optString("notePath");
                    long recordID = noteDetail.getLong("NoteID");
                    int noteStateId = noteDetail.getInt("NoteStateID");
                    String textNote = null;
                    int totalComments = 0;
                    List<Comment> commentList = null;
                    int totalImages = 0;
                    int totalVideos = 0;
                    List<Element> videoElements = new ArrayList<>();
                    // Starts as a blank Element rather than null, so the saveAudio call near the
                    // end receives this blank element when the reply has no AudioElements.
                    Element audio = new Element();

                    JSONObject noteElements = noteObject.optJSONObject("NoteElements");
                    // Keyed by image element id, in reply order; a repeated id overwrites the path
                    // but keeps its first position.
                    Map<Integer, String> attachments = new LinkedHashMap<Integer, String>();
                    if( noteElements != null ) {
                        // Maps each ElementID in the Elements array to its Deleted flag, so the
                        // image pass below can skip deleted images.
                        Map<Integer, Integer> delFlags = new HashMap<>();
                        JSONArray jEls = noteElements.optJSONArray("Elements");
                        if( jEls != null ) {
                            if( jEls.length() > 0 ) {
                                for( int nPos = 0 ; nPos < jEls.length() ; nPos++ ) {
                                    JSONObject jElement = jEls.getJSONObject(nPos);
                                    int elementID = jElement.getInt("ElementID");
                                    int deleted = jElement.getInt("Deleted");
                                    delFlags.put(elementID, deleted);
                                }
                            }
                        }
                        JSONObject textElements = noteElements.optJSONObject("TextElements");
                        JSONArray jNoteArray =  null;
                        // The assignment inside the condition sets jNoteArray; only the first text
                        // element's Content is kept, and later ones are not read.
                        if (textElements != null && ((jNoteArray = textElements.optJSONArray("Elements")) != null) && jNoteArray.length() > 0) {
                            JSONObject jText = jNoteArray.getJSONObject(0);
                            textNote = jText.getString("Content");
                        }
                        JSONArray jComments = noteElements.optJSONArray("CommentElements");
                        if( jComments != null ) {
                            commentList = new ArrayList<>();
                            int total =  jComments.length();
                            for( int nPos = 0 ; nPos < total ; nPos++ ) {
                                // Each CreationTime becomes epoch millis; an unparsable time
                                // throws ParseException and abandons the whole response before
                                // anything is stored.
                                long commentTime = sdf.parse(jComments.getJSONObject(nPos).getString("CreationTime")).getTime();
                                commentList.add( new Comment(
                                        jComments.getJSONObject(nPos).getInt("ChainNoteID"),
                                        jComments.getJSONObject(nPos).getString("Content"),
                                        jComments.getJSONObject(nPos).getString("CommentBy"),
                                        jComments.getJSONObject(nPos).getInt("ActorID"),
                                        commentTime

                                        ));
                            }
                            totalComments = commentList.size();
                        }

                        JSONArray jImages = noteElements.optJSONArray("ImageElements");
                        if( jImages != null ) {
                            int total =  jImages.length();
                            for( int nPos = 0 ; nPos < total ; nPos++ ) {
                                int elementId = jImages.getJSONObject(nPos).getInt("ElementId");
                                // An image is kept unless its id has a Deleted flag of exactly 1;
                                // ids missing from Elements are kept. Example: images 7 and 8 with
                                // flags {7:0, 8:1} keep only 7, so totalImages is 1.
                                if( !delFlags.containsKey(elementId) || delFlags.get(elementId) != 1 ) {
                                    attachments.put(jImages.getJSONObject(nPos).getInt("ElementId"), jImages.getJSONObject(nPos).getString("ThumbnailImagePath"));
                                }
                            }
                            // Counts the kept attachments, not the length of the array.
                            totalImages = attachments.size();
                        }
                        JSONArray jVideos = noteElements.optJSONArray("VideoElements");
                        if( jVideos != null ) {
                            int total =  jVideos.length();
                            for( int nPos = 0 ; nPos < total ; nPos++ ) {
                                long videoTime = sdf.parse( jVideos.getJSONObject(nPos).getString("CreationTime") ).getTime();
                                // Videos are not checked against the Deleted flags, so totalVideos
                                // equals the array length.
                                Element element = new Element(
                                        jVideos.getJSONObject(nPos).getInt("ElementID"),
                                        null,
                                        recordID,
                                        jVideos.getJSONObject(nPos).getInt("VersionID"),
                                        jVideos.getJSONObject(nPos).getInt("ActorID"),
                                        videoTime,
                                        jVideos.getJSONObject(nPos).getString("GuID")
                                );
                                videoElements.add( element );
                            }
                            totalVideos = videoElements.size();
                        }
                        // AudioElements is a single object, not an array, so at most one audio
                        // element is read.
                        JSONObject jAudios = noteElements.optJSONObject("AudioElements");
                        if( jAudios != null ) {
                            audio = new Element(jAudios.getInt("ElementID"),
                                    null,
                                    recordID,
                                    jAudios.getInt("VersionID"),
                                    jAudios.getInt("ActorID"),
                                    sdf.parse( jAudios.getString("CreationTime") ).getTime(),
                                    jAudios.getString("GuID")
                            );
                        }
                    }
                    // Read from the top level even when NoteElements is absent. Sizes the server
                    // leaves out stay 0, and missing strings become empty.
                    JSONArray jSizes = jsonObject.optJSONArray("s3Urls");
                    List<ImageWrap> imageWrapList = new ArrayList<>();
                    if( jSizes != null ) {
                        int total =  jSizes.length();
                        for( int nPos = 0 ; nPos < total ; nPos++ ) {
                            JSONObject jImage = jSizes.getJSONObject(nPos);
                            String imageThumb = jImage.optString("thumb");
                            String imageLarge = jImage.optString("large");
                            JSONObject jThumb = jImage.optJSONObject("thumbSize");
                            int thumbWidth = 0,
                            thumbHeight = 0;
                            if( jThumb != null ) {
                                thumbWidth = jThumb.optInt("w");
                                thumbHeight = jThumb.optInt("h");
                            }
                            JSONObject jLarge = jImage.optJSONObject("largeSize");
                            int largeWidth = 0,
                            largeHeight = 0;
                            if( jLarge != null ) {
                                largeWidth = jLarge.optInt("w");
                                largeHeight = jLarge.optInt("h");
                            }
                            int elementId = jImage.optInt("elementId");
                            int versionId = jImage.optInt("versionId");
                            String type1 = jImage.optString("type1");
                            String type2 = jImage.optString("type2");
                            String date = jImage.optString("date");
                            ImageWrap imageWrap = new ImageWrap();
                            imageWrap.thumbUrl = imageThumb;
                            imageWrap.largeUrl = imageLarge;
                            imageWrap.thumbWidth = thumbWidth;
                            imageWrap.thumbHeight = thumbHeight;
                            imageWrap.largeWidth = largeWidth;
                            imageWrap.largeHeight = largeHeight;
                            imageWrap.elementId = elementId;
                            imageWrap.versionId = versionId;
                            imageWrap.type1 = type1;
                            imageWrap.type2 = type2;
                            imageWrap.date = date;

                            imageWrapList.add(imageWrap);
                        }
                    }

                    // Category ids are the keys of the categories object, parsed as ints, and the
                    // values are not read; a non-numeric key throws NumberFormatException.
                    JSONObject jCats = jsonObject.optJSONObject("categories");
                    List<Integer> catList = null;
                    int totalCats = 0;
                    if( jCats != null ) {
                        catList = new ArrayList<>();
                        Iterator<String> keys = jCats.keys();
                        while (keys.hasNext()) {
                            catList.add(Integer.parseInt(keys.next()));
                        }
                        totalCats = catList.size();
                    }

                    // Issues use the same key-only pattern as categories.
                    JSONObject jIssues = jsonObject.optJSONObject("issues");
                    List<Integer> issueList = null;
                    int totalIssues = 0;

                    if( jIssues != null ) {
                        List<Integer> resultList = new ArrayList<>();
                        Iterator<String> keys = jIssues.keys();
                        while (keys.hasNext()) {
                            resultList.add(Integer.parseInt(keys.next()));
                        }
                        issueList = resultList;
                        totalIssues = issueList.size();
                    }
                    // Coordinates come only from the first entry of the Elements array inside
                    // NoteElements.
                    JSONArray noteElementArray =  noteElements != null ? noteElements.optJSONArray("Elements") : null;
                    int lat = 0;
                    int lng = 0;
                    if( noteElementArray != null && noteElementArray.length() > 0 ) {
                        JSONObject jCoord = (JSONObject) noteElementArray.opt(0);
                        // Scaled to micro-degrees and truncated, so 51.5074 becomes 51507400. A
                        // missing value gives NaN from optDouble, and casting NaN to int yields 0.
                        lat = (int) (jCoord.optDouble( "Latitude") * 1E6);
                        lng = (int) (jCoord.optDouble( "Longitude") * 1E6);
                    }
                    // The summary row is written first, then the child rows. All are keyed by
                    // recordID, the NoteID from the reply, not by the id this request was built
                    // with.
                    NoteViewStore.instance().updateNote( recordID, bucketPart, notePath,
                            textNote, lat, lng,
                            transcribed, noteStateId, totalIssues, totalCats, totalComments, totalImages, totalVideos, company, actorId, companyId );
                    if( catList != null && catList.size() > 0 ) {
                        NoteViewStore.instance().saveCats( catList, recordID );
                    }
                    if( issueList != null && issueList.size() > 0 ) {
                        NoteViewStore.instance().saveIssues( issueList, recordID );
                    }
                    if( commentList != null && commentList.size() > 0 ) {
                        NoteViewStore.instance().saveComments( commentList, recordID );
                    }
                    if( attachments.size() > 0 ) {
                        NoteViewStore.instance().saveAttachments( attachments, recordID );
                    }
                    if( videoElements.size() > 0 ) {
                        NoteViewStore.instance().saveVideos(videoElements, recordID);
                    }
                    if( audio != null ) {
                        NoteViewStore.instance().saveAudio( audio, recordID );
                    }
                    // Called even when s3Urls is absent, in which case it receives an empty list.
                    NoteViewStore.instance().saveImageSizes( imageWrapList, recordID );
                }
            }
        }
        return true;
    }
    @Override
    public boolean equals(Object req) {
        // Two requests match only if the base comparison holds and both target the same note id.
        return super.equals(req) && noteID == ((NoteRequest)req).noteID;
    }
    /**
     * Inner class holding one s3Urls entry's URLs, pixel sizes, ids and labels for saveImageSizes;
     * because it is non-static, each instance belongs to a NoteRequest.
     */
    public class ImageWrap {
        public String thumbUrl = "";
        public String largeUrl = "";
        public int thumbHeight = 0;
        public int thumbWidth = 0;
        public int largeHeight = 0;
        public int largeWidth = 0;
        public int elementId = 0;
        public int versionId = 0;
        public String type1 = "";
        public String type2 = "";
        public String date = "";
    }
}
