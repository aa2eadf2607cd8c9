/*
 * A course-screen row that also carries what a lesson page needs: its info address, robot type and
 * count, virtual world, default file and stencils. ListItem parcels the label and info; this class
 * appends the id, info URL, robot type, max robots, world URL, view mode, default file and stencil
 * list, in that order, and rebuilds name, infoTitle and infoText from the label and info instead
 * of writing them.
 */
package com.galvoto.kiddocode.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A lesson from the server. Its name is the row label and the title of its info; its description
 * is the row info and the info text. The virtual world, when there is one, is the kit's model.
 */
public class Lesson extends ListItem
{
    public final String id;
    public final String name;
    public final String infoTitle;
    public final String infoText;
    public final String infoUrl;
    public final String defaultFile;
    public final String tdpModel;
    public final String settings;
    public final String robotType;
    public final int maxRobots;
    /**
     * The constructor keeps the caller's list object; a lesson read from a parcel gets a new
     * ArrayList.
     */
    public final List<BlockDefinition> stencils;

    public Lesson(String id, String name, String description, String descriptionUrl, String robotType,
                  int maxRobots, String virtualWorldUrl, String virtualWorldViewMode, String defaultProject,
                  int virtualWorldViewW, int virtualWorldViewH, List<BlockDefinition> stencils,
                  List<String> grammarSpeech) {
        super(name, description);
        this.id = id;
        this.name = this.infoTitle = name;
        this.infoText = description;
        this.infoUrl = descriptionUrl;
        this.robotType = robotType;
        this.maxRobots = maxRobots;
        // The virtual world URL is stored as tdpModel and its view mode as settings.
        this.tdpModel = virtualWorldUrl;
        this.settings = virtualWorldViewMode;
        this.defaultFile = defaultProject;
        this.stencils = stencils;
    }

    private Lesson(Parcel in) {
        super(in);
        id = in.readString();
        name = infoTitle = label;
        infoText = info;
        infoUrl = in.readString();
        robotType = in.readString();
        maxRobots = in.readInt();
        tdpModel = in.readString();
        settings = in.readString();
        defaultFile = in.readString();
        // readTypedList fills an existing list, so the list is created first; it is read after
        // defaultFile, matching where writeToParcel writes it.
        stencils = new ArrayList<>();
        in.readTypedList(stencils, BlockDefinition.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(id);
        out.writeString(infoUrl);
        out.writeString(robotType);
        out.writeInt(maxRobots);
        out.writeString(tdpModel);
        out.writeString(settings);
        out.writeString(defaultFile);
        out.writeTypedList(stencils);
    }

    public static final Parcelable.Creator<Lesson> CREATOR = new Parcelable.Creator<Lesson>() {
        @Override
        public Lesson createFromParcel(Parcel in) {
            return new Lesson(in);
        }

        @Override
        public Lesson[] newArray(int size) {
            return new Lesson[size];
        }
    };
}
