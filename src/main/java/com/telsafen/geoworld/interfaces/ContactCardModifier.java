/*
 * Callback contract for changing one contact card shown by a RecyclerView adapter; it returns the
 * contact list to use afterwards and is Serializable.
 */
package com.telsafen.geoworld.interfaces;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.telsafen.geoworld.adapters.ContactAdapter;
import com.telsafen.geoworld.models.Contact;

import java.io.Serializable;
import java.util.List;

public interface ContactCardModifier extends Serializable {
    List<Contact> modifyCard(RecyclerView.Adapter adapter, Context context, List<Contact> contacts, ContactAdapter.MyViewHolder holder, int pos);
}
