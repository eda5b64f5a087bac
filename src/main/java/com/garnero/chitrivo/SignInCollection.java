/*
 * Keeps a user-curated pool of sign-in images with a JSON index. index() reads the saved index,
 * then the bundled asset copy, then an empty array, and save() replaces the saved index
 * atomically. images() serves a shuffled, title-deduplicated subset of at most 20 entries.
 * manage(), existing() and add() form the dialog flow. add() gathers candidates on the images
 * executor and shows the chooser on the UI thread. It then copies the picked file and rewrites the
 * index back on the executor.
 */
package com.garnero.chitrivo;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;

/** A user-managed sign-in pool, kept apart from the library cache. */
final class SignInCollection {
  static File folder(Context context) {
    // The folder sits under the USB root when usb() returns one, otherwise under internal files;
    // the index and the images both live there.
    File root = LibraryStorage.usb(context); if (root == null) root = context.getFilesDir();
    File folder = new File(root, "signin-artwork"); folder.mkdirs(); return folder;
  }

  static org.json.JSONArray index(Context context) {
    // A saved index always wins; the asset copy is used only when the saved file is missing or
    // fails to parse.
    try { return new org.json.JSONArray(new String(ArtworkCache.read(new File(folder(context), "collection.json")), java.nio.charset.StandardCharsets.UTF_8)); }
    catch (Exception ignored) {}
    try { return new org.json.JSONArray(AiAssist.read(context.getAssets().open("signin-artwork/collection.json"), 131072)); }
    catch (Exception ignored) { return new org.json.JSONArray(); }
  }

  static void save(Context context, org.json.JSONArray index) throws Exception {
    LibraryStorage.atomic(new File(folder(context), "collection.json"), index.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  static org.json.JSONArray images(Context context) {
    org.json.JSONArray result = new org.json.JSONArray();
    org.json.JSONArray index = index(context);
    java.util.ArrayList<org.json.JSONObject> entries = new java.util.ArrayList<>();
    for (int i = 0; i < index.length(); i++) {
      org.json.JSONObject entry = index.optJSONObject(i);
      // Only entries whose file name is 64 lowercase hex characters plus .jpg are served or
      // offered.
      if (entry != null && entry.optString("file").matches("[a-f0-9]{64}\\.jpg")) entries.add(entry);
    }
    java.util.Collections.shuffle(entries);
    java.util.Set<String> seenTitles = new java.util.HashSet<>();
    for (org.json.JSONObject entry : entries) {
      if (result.length() >= 20) break;
      // Set.add returns false for a repeat, so after shuffling, one random entry per title
      // survives. Entries without a title all share the empty string, so only one of them is kept.
      if (!seenTitles.add(entry.optString("title"))) continue;
      // Each result is a copy of its index entry with a url field added, leaving the index objects
      // unchanged.
      try { result.put(new org.json.JSONObject(entry.toString()).put("url", "https://chitrivo-login.local/artwork/" + entry.getString("file"))); }
      catch (Exception ignored) {}
    }
    return result;
  }

  static void manage(MainActivity activity) {
    new AlertDialog.Builder(activity).setTitle("Manage sign-in artwork")
      .setItems(new String[] {"Add from saved artwork", "Replace or remove a selected image", "Collection: " + index(activity).length() + " images · separate from cache"}, (dialog, which) -> {
        if (which == 0) add(activity, -1); else if (which == 1) existing(activity);
      }).setNegativeButton("Back", null).show();
  }

  static void existing(MainActivity activity) {
    org.json.JSONArray index = index(activity); String[] labels = new String[index.length()];
    // Labels follow index order, so the picked position doubles as the index position to replace
    // or remove.
    for (int i = 0; i < labels.length; i++) labels[i] = index.optJSONObject(i).optString("title") + " · " + index.optJSONObject(i).optString("orientation");
    new AlertDialog.Builder(activity).setTitle("Selected artwork").setItems(labels, (dialog, choice) -> new AlertDialog.Builder(activity).setTitle(labels[choice])
      .setItems(new String[] {"Replace image", "Remove from sign-in"}, (ignored, action) -> {
        if (action == 0) add(activity, choice); else new AlertDialog.Builder(activity).setTitle("Remove from sign-in?")
          .setMessage("The original artwork and permanent pendrive backup will remain intact.")
          .setPositiveButton("Remove", (d, w) -> { try { org.json.JSONArray kept = new org.json.JSONArray(); for (int i = 0; i < index.length(); i++) if (i != choice) kept.put(index.get(i)); save(activity, kept); activity.toast("Removed from sign-in selection"); } catch (Exception e) { activity.toast("Could not update collection"); }
          }).setNegativeButton("Cancel", null).show();
      }).show()).setNegativeButton("Back", null).show();
  }

  /**
   * replaceIndex is an index position to drop when the new entry is saved, or -1 to only append.
   */
  static void add(MainActivity activity, int replaceIndex) {
    activity.toast("Reading saved artwork…");
    activity.images.execute(() -> {
      java.util.ArrayList<org.json.JSONObject> choices = new java.util.ArrayList<>(); java.util.ArrayList<File> sources = new java.util.ArrayList<>();
      try {
        org.json.JSONArray index = index(activity);
        // Collection entries whose image is still on disk come first, so they can be picked again.
        for (int i = 0; i < index.length(); i++) { org.json.JSONObject entry = index.optJSONObject(i); if (entry != null && entry.optString("file").matches("[a-f0-9]{64}\\.jpg")) { File source = new File(folder(activity), entry.getString("file")); if (source.isFile()) { choices.add(entry); sources.add(source); } } }
        File[] mappings = activity.enrichment.meta.listFiles(file -> file.getName().endsWith(".json"));
        if (mappings != null) for (File mapping : mappings) {
          org.json.JSONObject meta = new org.json.JSONObject(new String(TitleEnrichment.readCache(mapping), java.nio.charset.StandardCharsets.UTF_8));
          for (String orientation : new String[] {"poster", "landscape"}) {
            String url = meta.optString(orientation + "Source"); if (url.isEmpty()) continue;
            File cached = new File(activity.artwork.root, TitleEnrichment.digest(url) + ".jpg");
            // Each metadata file can add a poster choice and a landscape choice, but only for
            // sources already in the artwork cache.
            if (cached.isFile()) { choices.add(new org.json.JSONObject().put("title", meta.optString("title", "Saved title")).put("orientation", orientation).put("file", cached.getName())); sources.add(cached); }
          }
          // The cap is checked after each metadata file and the list is not trimmed, so it can end
          // above 300.
          if (choices.size() >= 300) break;
        }
      } catch (Exception ignored) {}
      String[] labels = new String[choices.size()];
      for (int i = 0; i < labels.length; i++) labels[i] = choices.get(i).optString("title") + " · " + choices.get(i).optString("orientation");
      activity.onUI(() -> new AlertDialog.Builder(activity).setTitle("Choose saved artwork").setItems(labels, (dialog, selected) -> activity.images.execute(() -> {
        try {
          org.json.JSONObject entry = choices.get(selected); File destination = new File(folder(activity), entry.getString("file"));
          // Collection entries already live in the destination folder, so the copy is skipped when
          // both paths resolve to the same file.
          if (!destination.getCanonicalFile().equals(sources.get(selected).getCanonicalFile())) LibraryStorage.atomic(destination, ArtworkCache.read(sources.get(selected)));
          // The index is read again instead of reused, so changes saved since the chooser opened
          // are kept.
          org.json.JSONArray old = index(activity), updated = new org.json.JSONArray();
          for (int i = 0; i < old.length(); i++) if (i != replaceIndex) updated.put(old.get(i));
          // The entry is appended at the end; with a replaceIndex the old entry is dropped, so a
          // replacement moves to the last position.
          updated.put(entry); save(activity, updated); activity.onUI(() -> activity.toast("Sign-in artwork saved"));
        } catch (Exception e) { activity.onUI(() -> activity.toast("Could not save artwork. Check storage.")); }
      })).setNegativeButton("Cancel", null).show());
    });
  }
}
