/*
 * Covers workspace naming, with user.home pointed at a temporary folder. One test creates a named
 * workspace and checks its place in the list, its label, and looking it up by name. The other
 * checks that names unusable as a plain file name give null.
 */
package com.garsania.facelink.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garsania.facelink.db.Database;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkspacesTest {

    @TempDir Path home;

    @BeforeEach
    void pointHomeAtTempFolder() {
        // Set before each test, so any location derived from user.home falls inside the temp
        // folder.
        System.setProperty("user.home", home.toString());
    }

    @Test
    void createdWorkspaceIsListedAfterTheDefaultAndChosenAgainByName() throws Exception {
        // The surrounding spaces are trimmed: "Family" later maps to the same file.
        Path family = Workspaces.fileForNewName("  Family ");
        // App creates the folder before it opens the file.
        Files.createDirectories(family.getParent());
        // Opening and closing a database creates the file, so the listing can find it.
        new Database(family).close();

        List<Workspaces.Workspace> list = Workspaces.list();
        assertEquals(List.of("Default Workspace", "Family"),
                list.stream().map(Workspaces.Workspace::label).toList());
        assertEquals(Workspaces.defaultDbFile(), list.get(0).dbFile());
        assertEquals(family, list.get(1).dbFile());
        assertEquals("Family", Workspaces.labelFor(family));
        assertEquals(family, Workspaces.fileForNewName("Family"));
        // The default label maps back to the default file rather than a new one.
        assertEquals(Workspaces.defaultDbFile(), Workspaces.fileForNewName("Default Workspace"));
    }

    @Test
    void namesThatCannotBeAPlainFileNameAreRejected() {
        // Null, blank, path separators, other reserved characters, and a leading dot are all
        // refused.
        for (String bad : new String[]{null, "   ", "a/b", "a\\b", "a:b", "a*b", "a?b", "a\"b",
                "a<b", "a>b", "a|b", ".hidden"}) {
            assertNull(Workspaces.fileForNewName(bad), String.valueOf(bad));
        }
    }
}
