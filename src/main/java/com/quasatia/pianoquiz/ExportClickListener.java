/*
 * Exports the preset being edited as a text file on click. The editor's own validation runs first.
 * The preset is then filled into a new QuizEntity in container "__exported__" and validated again.
 * Its serialized form is Base64-encoded and written under Documents/PianoQuiz: through MediaStore
 * on Android 10 and later, through a plain file otherwise. Success opens a dialog whose OK button
 * goes to PianoEditorExportOkListener; any error message goes to the editor's showValidationError.
 */
package com.quasatia.pianoquiz;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ExportClickListener implements View.OnClickListener
{
    public final xActivityPianoEditor editor;

    public ExportClickListener(xActivityPianoEditor editor)
    {
        this.editor = editor;
    }

    @Override
    public void onClick(View v)
    {
        // Both initialization checks throw an unchecked exception rather than showing a message,
        // so a click before the editor or CustomSettingsRegistry is set up ends the click with
        // that exception.
        if(!editor.editorInitialized)
        {
            throw new RuntimeException("Class or instance is not initialized");
        }

        // A null or empty message means the editor's fields passed; otherwise the message goes
        // straight to the final showValidationError.
        String errorMessage = editor.getValidationError();

        if(TextUtils.isEmpty(errorMessage))
        {
            QuizEntity itemPreset = new QuizEntity();
            itemPreset.setContainerId("__exported__");
            editor.fillPreset(itemPreset);

            // The filled entity has its own validate(); a non-null message is shown and the export
            // stops before storage is touched.
            errorMessage = itemPreset.validate();
            if(errorMessage != null)
            {
                editor.showValidationError(errorMessage);

                return;
            }

            boolean statusOK = false;

            Context appContext = editor.app.getApplicationContext();

            if(!CustomSettingsRegistry.initialized)
            {
                throw new RuntimeException("Class or instance is not initialized");
            }

            // Without mounted external storage the storage error becomes the message and nothing
            // is written.
            if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
                errorMessage = xApplication.instance.getString(R.string.page_piano_editor_validation_error_storage_not_available);
            }
            else
            {
                // An empty serialization skips the write and leaves statusOK false, so the
                // unexpected-error message is shown.
                String data = itemPreset.serialize();

                if(!TextUtils.isEmpty(data))
                {
                    if(TextUtils.isEmpty(data))
                    {
                        throw new RuntimeException("Invalid input string");
                    }
                    byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
                    // NO_WRAP keeps the Base64 text on one line with no line breaks.
                    data = Base64.encodeToString(bytes, Base64.NO_WRAP);

                    if(!TextUtils.isEmpty(data))
                    {
                        // The name is "PianoQuiz " followed by the full title; only the
                        // older-Android path below adds ".txt" itself.
                        String title = "PianoQuiz ";
                        title += itemPreset.getFullTitle();

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        {
                            ContentResolver contentResolver = appContext.getContentResolver();

                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
                            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/PianoQuiz/");

                            Uri fileUri = contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues);

                            try
                            {
                                // The stream is closed by this try, also when the write fails.
                                try(OutputStream fileStream = contentResolver.openOutputStream(fileUri))
                                {
                                    // Base64 output is plain ASCII, so encoding it with the
                                    // default charset gives the same bytes as the UTF-8 used
                                    // above.
                                    fileStream.write(data.getBytes(Charset.defaultCharset()));
                                }

                                statusOK = true;
                            }
                            catch(IOException | NullPointerException ignored)
                            {
                                // reported below as an unexpected error, as is a null Uri or stream
                                // from MediaStore
                            }
                        }
                        else
                        {
                            File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PianoQuiz");

                            // An existing folder is reused and mkdirs also creates missing
                            // parents; if neither works, statusOK stays false.
                            if(path.exists() || path.mkdirs())
                            {
                                try
                                {
                                    File file = new File(path, title + ".txt");
                                    // An existing file of the same name is opened without append
                                    // mode, so its old content is replaced.
                                    if(file.exists() || file.createNewFile())
                                    {
                                        // Both are closed by this try, also when the append fails;
                                        // the writer is closed first so its buffered characters
                                        // reach the stream before the stream closes.
                                        try(FileOutputStream fileStream = new FileOutputStream(file);
                                            OutputStreamWriter fileStreamWriter = new OutputStreamWriter(fileStream))
                                        {
                                            fileStreamWriter.append(data);
                                        }

                                        statusOK = true;
                                    }
                                }
                                catch(Throwable ignored)
                                {
                                    // reported below as an unexpected error
                                }
                            }
                        }
                    }
                }

                if(!statusOK)
                {
                    errorMessage = xApplication.instance.getString(R.string.page_piano_editor_validation_error_unexpected);
                }
            }

            // An empty message here means the write succeeded, because every failure above sets a
            // message.
            if(TextUtils.isEmpty(errorMessage))
            {
                // Uses the platform's Material alert theme over the editor; the return skips the
                // error display below.
                AlertDialog.Builder builder = new AlertDialog.Builder(editor, android.R.style.Theme_Material_Dialog_Alert);

                String dialogSuccessTitle = editor.getString(R.string.page_piano_editor_export_success_title);
                builder.setTitle(dialogSuccessTitle);

                String dialogSuccessInfo = editor.getString(R.string.page_piano_editor_export_success_info);
                builder.setMessage(dialogSuccessInfo);

                PianoEditorExportOkListener listener = new PianoEditorExportOkListener(editor);

                builder.setPositiveButton(R.string.ok, listener);

                builder.show();

                return;
            }
        }

        // Reached with a non-empty message from the editor check, the storage check or a failed
        // write.
        editor.showValidationError(errorMessage);
    }

}
