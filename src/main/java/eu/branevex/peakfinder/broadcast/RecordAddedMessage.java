/*
 * Announces a newly added record by numeric id and record type. The type is sent as its value
 * string and turned back into a RecordType on receipt.
 */
package eu.branevex.peakfinder.broadcast;

import android.content.Intent;

import eu.branevex.peakfinder.model.Record;

public class RecordAddedMessage extends BroadcastMessage {
    private Record.RecordType type = Record.RecordType.ASCENT;
    private int id;


    public RecordAddedMessage(int id, Record.RecordType type) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.record.added");

        this.id = id;
        this.type = type;
    }

    public RecordAddedMessage(Intent intent) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.record.added");

        this.id =  intent.getIntExtra("id", this.id);
        String type = intent.getStringExtra("type");


        // The field's ASCENT default is passed as the fallback to fromStringOrDefault, and a
        // missing "id" extra decodes as 0.
        this.type = Record.RecordType.fromStringOrDefault(type, this.type);
    }


    public Intent toIntent() {
        Intent intent = new Intent(this.getAction());

        intent.putExtra("id", id);
        intent.putExtra("type", type.value);



        return intent;
    }
}
