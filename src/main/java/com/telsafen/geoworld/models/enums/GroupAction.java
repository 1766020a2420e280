/*
 * Lists the actions on a group, each pairing a lowercase snake_case key such as "invite_members"
 * with a label for display such as "Invite Members".
 */
package com.telsafen.geoworld.models.enums;

public enum GroupAction {
    EDIT("edit", "Edit"),
    DELETE("delete", "Delete"),
    JOIN("join", "Join"),
    LEAVE("leave", "Leave"),
    INVITE_MEMBERS("invite_members", "Invite Members"),
    ADD_ADMIN("add_admin", "Add Administrator");

    private final String key;
    private final String value;


    GroupAction(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

}
