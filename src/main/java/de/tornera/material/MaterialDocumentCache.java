/*
 * Stores verified delivery notes as files in a random per-instance subdirectory and tracks which
 * files it created. save writes to a ".part" file and then renames it, clearing earlier files
 * first, so at most one saved file exists. handOff marks a file to survive finish, while delete
 * and clear remove it regardless. clearAll also sweeps sibling instance directories by strict name
 * patterns.
 */
package de.tornera.material;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

final class MaterialDocumentCache {
	private final Set<File> files=new HashSet<>();
	private final Set<File> handedOff=new HashSet<>();
	private final File directory;
	/**
	 * The directory is only named here; it is created on the first save.
	 */
	MaterialDocumentCache(File cacheDir){ directory=new File(new File(cacheDir,"material-documents"), UUID.randomUUID().toString()); }
	File save(MaterialDeliveryNote note) throws Exception {
		// Also deletes a previously handed-off file, because delete drops it from handedOff too.
		clear();
		if(!directory.mkdirs()&&!directory.isDirectory())throw new IOException("Lieferschein konnte nicht zwischengespeichert werden.");
		String name=UUID.randomUUID().toString(); File temporary=new File(directory,name+".part"), destination=new File(directory,name+note.extension);
		// On any failure both the partial and the final file are removed and the original error is
		// rethrown.
		try { note.write(temporary); if(!temporary.renameTo(destination))throw new IOException("Lieferschein konnte nicht fertiggestellt werden."); files.add(destination); return destination; } catch(Exception error){ temporary.delete(); destination.delete(); throw error; }
	}
	/**
	 * Requires both that the file was created here and that it still exists on disk.
	 */
	boolean owns(File file){ return files.contains(file)&&file.isFile(); }
	void handOff(File file){ if(files.contains(file))handedOff.add(file); }
	void delete(File file){ handedOff.remove(file); if(files.remove(file))file.delete(); }
	/**
	 * Removing the directory succeeds only once it is empty.
	 */
	void clear(){ for(File file:new ArrayList<>(files))delete(file); directory.delete(); }
	/** Deletes every file that was not handed off and removes this cache's directory. */
	void finish(){ for(File file:new ArrayList<>(files)) if(!handedOff.contains(file))delete(file); files.clear(); handedOff.clear(); directory.delete(); }
	void clearAll(){
		clear();
		File root=directory.getParentFile(); File[] containers=root.listFiles(); if(containers==null)return;
		// Only UUID-shaped containers directly under the root are touched, and only their matching
		// children. Canonical parent checks exclude links that resolve elsewhere. An IOException
		// on one container skips it and the sweep continues.
		for(File container:containers)try{ if(container.getName().matches("[0-9a-f-]{36}")&&container.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())){ File[] children=container.listFiles(); if(children==null)continue; for(File child:children)if(child.getName().matches("[0-9a-f-]{36}\\.(pdf|jpg|png|webp|part)")&&child.getCanonicalFile().getParentFile().equals(container.getCanonicalFile()))child.delete(); container.delete(); } }catch(IOException ignored){}
	}
}
