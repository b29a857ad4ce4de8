/*
 * Holds a named, described group of Qcm.Proposition entries with a timestamp and converts it to
 * and from JSON text through JsonMapper: from parses text into an instance and toString writes
 * one.
 */
package com.android.quasatro.creator.entities;

import json.JsonMapper;

import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.List;

public class PropositionShortcut {

    String name, description;
    long lastModified;
    List<Qcm.Proposition> propositions;

    /**
     * lastModified gets the creation time here, and no setter updates it later.
     */
    public PropositionShortcut(){
        propositions = new ArrayList<>();
        lastModified = System.currentTimeMillis();
    }

    public static PropositionShortcut from(String text){
        JsonMapper mapper = new JsonMapper();

        return mapper.fromJson(text, PropositionShortcut.class);
    }

    public void  addProposition(Qcm.Proposition proposition){
        getPropositions().add(proposition);
    }

    public String getDescription() {
        return description;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }

    public List<Qcm.Proposition> getPropositions() {
        // Creates the list when it is null, for example after setPropositions(null), so
        // addProposition and hasProposition never see a null list.
        if(propositions == null){
            propositions = new ArrayList<>();
        }
        return propositions;
    }

    public boolean hasProposition(){
        return !getPropositions().isEmpty();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPropositions(List<Qcm.Proposition> propositions) {
        this.propositions = propositions;
    }

    @Override
    public String toString() {
        return new JsonMapper().toJson(this);
    }
}
