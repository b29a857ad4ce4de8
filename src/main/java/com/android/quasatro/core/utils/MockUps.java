/*
 * Builds sample data: a user whose fields come from one random number, plus in-memory subject and
 * knowledge-level repositories filled from the core sample lists.
 */
package com.android.quasatro.core.utils;

import com.android.quasatro.core.entities.User;
import com.android.quasatro.core.interfaces.KnowledgeLevelRepository;
import com.android.quasatro.core.interfaces.SubjectRepository;

import java.util.Random;

public class MockUps {
    static final int MAX_RANDOMIZE = 20;
    public static User user() {
        Random rg = new Random();
        // A value from 0 to 19 shared by the id, password, pseudo, identifier and picture query,
        // e.g. 7 gives "id:7" and "pseudo:7".
        int value = rg.nextInt(MAX_RANDOMIZE);
        User user = new User("id:"+value, "email."+value+"@mockup.example", "password:"+value);
        user.setPseudo("pseudo:"+value);
        user.setIdentifier("identifier:"+value);
        user.setPictureUri("https://unsplash.it/300/200/?random&"+value);
        user.setBibliography("Ici, c'est ma bibliography.");
        // Replaces the email given to the constructor, so every generated user ends with this same
        // address whatever the random value.
        user.setEmail("jane.doe@mockup.example");
        user.setName("Doe");
        user.setFirstName("Jane");
        user.setGender("Masculin");
        return user;
    }

    public static SubjectRepository subjectRepository() {
        SubjectRepository cache = new MemorySubjectRepository();
        // Fully qualified because this class has the same simple name as the core sample-data
        // class.
        cache.persist(com.quasatro.core.utils.MockUps.subjects());
        return cache;
    }

    public static KnowledgeLevelRepository knowledgeLevelRepository() {
        KnowledgeLevelRepository cache = new MemoryKnowledgeLevelRepository();
        // Filled through the list form of persist, so knowledge levels with duplicate ids keep
        // only the last one.
        cache.persist(com.quasatro.core.utils.MockUps.knowledgeLevels());
        return cache;
    }
}
