/*
 * Runs one background thread that works through a queue of books kept in a DownloadsInterface
 * table and downloads each one with BookDownloader. add and remove change the queue and wake the
 * loop through lockObject and newTask. The loop marks a pass with isActive and the book in hand
 * with current_downloaded_book, and the state queries read both fields to tell QUEUE from
 * PROGRESS. Every state change is pushed to the optional stateChangesListener and to
 * platform.bookStateChanged. verifyFiles brings the queue and the files on disk back in line with
 * a list of issued books.
 */
package com.av3715.player.storage;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.DownloadsInterface;
import com.av3715.player.interfaces.DownloadsProgressListener;
import com.av3715.player.interfaces.DownloadsStateChangesListener;
import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.structures.DownloadsStat;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.doBookInfo;
import com.av3715.player.structures.doResource;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class Downloader extends Thread implements DownloadsProgressListener
{
	platformInterface platform=null;	
	/**
	 * Set by downloadBook for the length of one BookDownloader.download call and cleared
	 * afterwards. remove, getState and onDownloadProgress use it to find the book being fetched.
	 */
	static doBookInfo current_downloaded_book;
	DownloadsInterface downloadsTable=null;
	/**
	 * True while run is going through the queue. It is volatile so that add and getState, called
	 * on other threads, see the loop thread's writes.
	 */
	volatile boolean isActive=false;
	Object lockObject=new Object();
	/**
	 * files and dirs are filled by walk and emptied at the start of verifyFiles.
	 */
	private Vector<String> files=new Vector<String>();
	private Vector<String> dirs=new Vector<String>();

	private DownloadsStateChangesListener stateChangesListener=null;
	public boolean WORKING=true;
	/**
	 * Passing true clears WORKING for good. run checks the flag before each pass and between its
	 * 3-second waits, so the thread stops within about one wait.
	 */
	public synchronized boolean isWorking(boolean setToFalse) { if (setToFalse) {WORKING=false;} return WORKING;}
	
	private static Downloader instance=null;
	/**
	 * add sets this and run clears it at the start of each pass. The flag catches an add whose
	 * notify arrives while the loop is busy rather than waiting.
	 */
	private boolean newTask=false;
	
	private 
	Downloader()
	{
		
	}
	
	private Downloader(platformInterface platform)
	{
		this.platform = platform;
		downloadsTable=platform.getDownloadsTable();
		// The thread starts inside the constructor, so the loop is running as soon as getInstance
		// first returns.
		start();
	}
	
	/**
	 * Only the first call uses its platform argument. Later calls return the same running thread.
	 */
	static public Downloader getInstance(platformInterface platform)
	{
		if (instance==null)
			instance = new Downloader(platform);
		return instance;
	}

	public enum AddResult 
	{STARTED,QUEUED,ALREADY_IN_QUEUE,DOWNLOADED}

	/**
	 * Returns ALREADY_IN_QUEUE without changing anything if the id is already stored. Otherwise it
	 * returns QUEUED when a pass is running at that moment and STARTED when none is. STARTED only
	 * means the loop was idle, not that this book's download has begun.
	 */
	public synchronized AddResult add(doBookInfo b)
	{
		Logger.d("Downloader", "add("+b.id+")");
		//проверим - может, такая книга уже есть в очереди?
		doBookInfo old=downloadsTable.get(b.id);
		if (old!=null)
		{
			Logger.d("Downloader", "already in queue");
			return AddResult.ALREADY_IN_QUEUE;
		}
		
		boolean isDownloading = this.isActive;
		downloadsTable.add(b);
		AddResult res=isDownloading?AddResult.QUEUED:AddResult.STARTED;
		newTask=true;		
		synchronized (lockObject)
		{
			lockObject.notify();
		}
		
		platform.bookStateChanged(b.id, new BookState(true, getState(b)));		
		
		return res;
	}
	
	/**
	 * For the book in progress, this only sets the cancel flag, and downloadBook deletes the
	 * partial files once BookDownloader.download returns. Any other book has its files deleted
	 * right away. In both cases the row is removed and listeners get an empty state string and a
	 * null state.
	 */
	public synchronized void remove(String id)
	{
		doBookInfo b = downloadsTable.get(id);
		if (b==null) //нет, такой книги давно уже нет в очереди
			return;
		doBookInfo current=current_downloaded_book;
		if (isActive && current!=null && current.id.equals(id)) {
			Logger.d("Downloader", "cancel #"+id+" download");
			BookDownloader.FileDownloadState.download_canceled=true;
		} else
			deleteBookFiles(b);
		downloadsTable.remove(id);
		stateChanged(id, "");
		platform.bookStateChanged(id, new BookState(true, null));		
	}

	
	//фоновый цикл скачивания книг из очереди
	@Override
	public void run()
	{
		Logger.d("Downloader", "run()");
		//цикл раз в минуту или по сигналу от add()
		boolean prev_all_files_downloaded=true; 
		// idle counts passes in a row where no book was downloaded.
		int idle=0;
		while (isWorking(false))
		{
			boolean all_files_downloaded=true;
			// newTask is cleared before the pass reads the queue, so an add() during the pass or
			// the wait ends the wait early and the new book is picked up on the next pass.
			newTask=false;
			Map<String,doBookInfo> list=downloadsTable.getAll();
			isActive=true;
			for (Map.Entry<String, doBookInfo> b:list.entrySet())
			{
				// a book removed from the queue since the pass began is skipped
				if (b.getValue()==null || downloadsTable.get(b.getKey())==null)
					continue;
				if (bookDownloaded(b.getValue()))
					continue;
				// all_files_downloaded turns false as soon as downloadBook returns true for any
				// book in this pass.
				if (downloadBook(b.getValue()))
					all_files_downloaded=false;
			}
			
			isActive=false;
			if (all_files_downloaded)
			{
				// prev_all_files_downloaded starts as true, so the first quiet pass after startup
				// makes no announcement. Only a quiet pass that follows a busy one triggers
				// platform.say.
				if (!prev_all_files_downloaded) {
					//на прошлой итерации что-то скачивалось, теперь всё завершилось
					platform.say("Запись книг завершена", "");
				}
				idle++;
			} else
				idle=0;
			// достаточно проверять редко
			try
			{
				// Each wait lasts up to 3 s. With idle at 0 to 2 the loop waits once, about 3 s.
				// From idle 3 on it waits up to 20 times, about 60 s. For example, the third quiet
				// pass in a row sets idle to 3, and the following pause can last a minute unless
				// add or shutdown ends it.
				int i=0, interval=idle<3?1:20;
				while (i<interval)
				{
					if (!isWorking(false))
						break;
					if (newTask) {
						break;
					}
					synchronized (lockObject)
					{
						lockObject.wait(3000);
						i++;
					}
				}
			}	catch (InterruptedException e) {
				e.printStackTrace();
			};	
			prev_all_files_downloaded=all_files_downloaded;
		}
	}
	
	public doBookInfo
	isDownloaded(String id)
	{		
		doBookInfo info = downloadsTable.get(id);
		// Returns the stored entry only when bookDownloaded confirms its files. bookDownloaded may
		// also update the stored mark.
		return info!=null && bookDownloaded(info)?info:null;
	}
	
	/**
	 * Has side effects on the table. For a book already marked, it checks only the first and last
	 * resource files; if either is missing, it clears the mark and returns false. For an unmarked
	 * book, it checks every file from last to first and stops at the first missing one. When all
	 * files are present, it sets the mark. For example, a marked book with 10 files still counts
	 * as complete if only its fifth file is gone.
	 */
	private boolean bookDownloaded(doBookInfo b)
	{
		if (b==null || b.resources==null)//хз как такое возможно, но бывает
			return false;
		if (b.is_downloaded) {
			if (BookDownloader.fileDownloaded(b.resources.get(0), platform) &&
			    (b.resources.size()==1 || BookDownloader.fileDownloaded(b.resources.get(b.resources.size()-1), platform)) ) {
				return true;
			} else {
				downloadsTable.unmarkAsDownloaded(b);
				return false;
			}
		} 
		else  {
			for (int i=b.resources.size()-1;i>=0;i--)
				if (!BookDownloader.fileDownloaded(b.resources.get(i), platform)) 
					return false;
			downloadsTable.markAsDownloaded(b);
			return true;
		}
	}
	
	private boolean
	downloadBook(doBookInfo book_info)
	{
		Logger.d("Downloader", "downloadBook("+book_info.id+")" );
		
		// When the platform refuses the first resource's URI, the book is skipped for this pass
		// and the method returns false, so it does not count as activity.
		if (!platform.downloadAllowed(book_info.resources.get(0).uri, true)) {
			return false;
		}
		// Reset before each download, ahead of current_downloaded_book. remove() may set it from
		// then on, and the check below then deletes the partial files.
		BookDownloader.FileDownloadState.download_canceled=false;
		current_downloaded_book=book_info;
		
		stateChanged(book_info.id, getStateString(book_info.id));
		platform.bookStateChanged(book_info.id, new BookState(true, getState(book_info)));
		
		boolean result=BookDownloader.download(book_info, platform.getLibrary().getSessionId(), platform, this);
		if (BookDownloader.FileDownloadState.download_canceled)
			deleteBookFiles(book_info);

		current_downloaded_book=null;
		stateChanged(book_info.id, getStateString(book_info.id));
		// The state is reloaded by id here, so a book removed during the download reports a null
		// state.
		platform.bookStateChanged(book_info.id, new BookState(true, getState(book_info.id)));
		return result;
	}
	
	public DownloadState
	getState(String id)
	{
		doBookInfo info = downloadsTable.get(id);
		if (info==null)
			return null;
		return getState(info);
	}
	
	/**
	 * COMPLETE wins first. PROGRESS, with BookDownloader.getProgress, applies only to the current
	 * book while a pass is active. Every other stored book is QUEUE. Calling this can change the
	 * stored downloaded mark through bookDownloaded.
	 */
	public DownloadState
	getState(doBookInfo book_info)
	{
		DownloadState s = null;
		
		if (bookDownloaded(book_info))
			return new DownloadState(DownloadState.State.COMPLETE, 0);
		
		boolean queued=true;
		doBookInfo current=current_downloaded_book;
		if (isActive && current!=null && current.id.equals(book_info.id))
		{
			queued=false;
			s=new DownloadState(DownloadState.State.PROGRESS, BookDownloader.getProgress());
		}
		
		if (queued)
		{
			s=new DownloadState(DownloadState.State.QUEUE, 0);
		}
		return s;
	}
	
	public String state2string(DownloadState s)
	{
		return Downloader.state2string(platform, s);
	}
	
	//текстовое предстваление статуса
	static public String 
	state2string(platformInterface platform, DownloadState s)
	{
		String text="";
		if (s==null)
			return text;
		switch(s.state)
		{
			case QUEUE:
				// The note about cellular data is appended only when doNotUseCellular and
				// onCellular are both true. The wording throughout depends on isSelfSpeak.
				text=" (в очереди на "+(platform.isSelfSpeak()?"запись":"загрузку")+(platform.doNotUseCellular() && platform.onCellular()?" - 3g запрещён":"")+")";
				break;
			case PROGRESS:
				text=" (выполняется "+(platform.isSelfSpeak()?"запись":"загрузка")+" "+s.progress_percente+"%)";
				break;
			case COMPLETE:
				text=" ("+(platform.isSelfSpeak()?"записана":"загружена")+")";
				break;
		}
		return text;
	}
	
	public String 
	getStateString(doBookInfo book_info)
	{
		DownloadState s=getState(book_info);
		return state2string(s);		
	}	
	
	public String 
	getStateString(String id)
	{
		DownloadState s=getState(id);
		return state2string(s);		
	}
	
	/**
	 * Ids that are not in the queue are left out of the returned map instead of mapping to an
	 * empty string.
	 */
	public Map<String, String> getStateStrings(Vector<String> id)
	{
		Map<String,doBookInfo> all_books=downloadsTable.getAll();
		Map<String,String> result = new HashMap<String, String>();
		for (String book : id )
			if (all_books.containsKey(book))
				result.put(book, getStateString(all_books.get(book)));
		return result;
	}
	

	private void 
	deleteBookFiles(doBookInfo book_info)
	{
		// The TreeSet orders a parent path before its subfolders. For example, with /a and /a/b,
		// the first round deletes only the now-empty /a/b, and the repeat then deletes /a. Rounds
		// continue until one deletes nothing. Only folders that directly held a deleted file are
		// considered.
		Set<String> dirs = new TreeSet<String>();
		for (doResource r:book_info.resources)
		{
			String f=r.uri;
			File file = BookDownloader.uri2file(f, platform);
			if (file.exists()) {
				dirs.add(file.getParent());
				file.delete();
			}
		}
		boolean flag;
		do 
		{
			flag=false;
			for (String d: dirs) {
				File dir = new File(d);
				if (!dir.exists())
					continue;
				if (dir.list().length == 0) {
		        	   if (dir.delete()) flag=true;
		        }
		    }
		} while (flag);
	}
	
	//возвращает список скачанных книг
	public 
	Vector<doBookInfo>
	getDownloadedBooks() 
	{
		Logger.d("Downloader", "getDownloadedBooks");
		
		Vector<doBookInfo> books=new Vector<doBookInfo>();
		
		//сначала получим список всех книг
		Logger.d("Downloader", "retrive records from db");
		Map<String, doBookInfo> list=downloadsTable.getAll();
		int marked=0;
		for (Map.Entry<String, doBookInfo> book:list.entrySet())
			if (book.getValue().is_downloaded)
				marked++;
		Logger.d("Downloader", "done ("+list.size()+" records loaded, "+marked+" marked as downloaded)");
		
		//теперь проверим скачана ли она
		Logger.d("Downloader", "get download states");
		for (Map.Entry<String, doBookInfo> book:list.entrySet()) 
		{
			if (bookDownloaded(book.getValue()))
				books.add(book.getValue());
		}
		Logger.d("Downloader", "done ("+books.size()+" books is downloaded)");
		
		//отсортируем
		Logger.d("Downloader", "sort result");
		// The order comes from doBookInfo's own compareTo.
		Collections.sort(books);
		
		
		Logger.d("Downloader", "done!");
		return books;
	}

	//возвращает книгу, которая в процессе скачивания
	//вернёт null, если диспетчер остановлен или нет активного файла
	public doBookInfo 
	getCurrentDownloadedBook()
	{
		if (!isActive || current_downloaded_book==null)
			return null;
		return current_downloaded_book;
	}
	
	//возвращает количество книг, ожидающее скачивания
	public int 
	getQueueSize()
	{
		Set<String> all = downloadsTable.getAllIds(); 
		Vector<doBookInfo> downloaded = getDownloadedBooks();
		// Counts stored books that are neither downloaded nor in progress, with a floor of 0. For
		// example, 5 stored, 2 downloaded and 1 in progress gives 2.
		int i = all.size()-downloaded.size();
		if (getCurrentDownloadedBook()!=null)
			i--;
		if (i<0) i=0;
		return i;	
	}		
	
	public void walk( String path ) 
	{

	    File root = new File( path );
	    // listFiles returns null for a path that is not a readable directory, which ends that
	    // branch. A subfolder is recorded after its contents.
	    File[] list = root.listFiles();

	    if (list == null) return;

	    for ( File f : list ) {
	        if ( f.isDirectory() ) {
	            walk( f.getAbsolutePath() );
	            dirs.add(f.getAbsoluteFile().toString());
	        }
	        else {
	        	files.add(f.getAbsoluteFile().toString());
	        }
	    }
	}
	
	/**
	 * Drops queue entries whose id is not in issued, then deletes files under the downloads
	 * directory that no remaining book lists, then empty folders. Any exception is logged and
	 * stops the cleanup part-way.
	 */
	public void 
	verifyFiles(Vector<QUESTION> issued) 
	{
		try
		{
			//соберём список всех книг 
			Set<String> issued_ids = new TreeSet<String>();
			for (QUESTION q:issued)
				issued_ids.add(q.id);
			
			//пройдём по списку скачанных книг -- почистим их
			Set<String> downloadedBooks=downloadsTable.getAllIds();
			for (String book:downloadedBooks) {
				if (issued_ids.contains(book))
					continue;
				Logger.e("Downloader", "delete unsed book "+book);
				// remove also cancels the book if it is being downloaded and tells listeners that
				// it is gone.
				remove(book);
			}
			
			
			files.clear();
			dirs.clear();
			//получим все файлы в папке загрузок
			walk( BookDownloader.downloadsDir(platform) );
			
			//получим список файлов, которые должны быть на диске
			Set<String> files_must_be = new TreeSet<String>();
			Map<String, doBookInfo> books=downloadsTable.getAll();
			for (Map.Entry<String, doBookInfo> book:books.entrySet())
				for (doResource r:book.getValue().resources)
					files_must_be.add(BookDownloader.uri2file( r.uri, platform ).toString());

			Set<String> dirs_to_check_for_empty = new TreeSet<String>();
			 
			//пройдёмся по списку файлов и удалим, что должно быть удалено
			for (String f:files)
			{
				if (!files_must_be.contains(f))
				{
					Logger.e("Downloader", "delete unsed file "+f);
					File file = new File(f);
					if (file.exists()) {
						dirs_to_check_for_empty.add(file.getParent());
						file.delete();
					}
				}
			}
			
			//чистим папки
			boolean flag=false;
			do 
			{
				flag=false;
				// Only the parent folders of files deleted above are candidates. Deleting one can
				// empty another in the set, so the pass is repeated.
				Iterator<String> j=dirs_to_check_for_empty.iterator();
				while (j.hasNext())
				{
					String d=j.next();
					File dir = new File(d);
					if (!dir.exists())
						continue;
					if (dir.list().length == 0) {
						Logger.e("Downloader", "delete unsed dir "+dir);
			        	if (dir.delete()) flag=true;
			        }
			    }
			} while (flag);

		} catch (Exception e)
		{
			Logger.e("Downloader", "VerifyFile exception ("+e.getMessage()+")");
			e.printStackTrace();
		}

	}
	
	private void stateChanged(String id, String s)
	{
		if (stateChangesListener!=null)
			stateChangesListener.downloadStateChanged(id, s);
	}
	
	@Override
	public void
	onDownloadProgress()
	{
		// BookDownloader calls this while a download runs, because downloadBook passes this object
		// to it.
		stateChanged(current_downloaded_book.id, getStateString(current_downloaded_book.id));
		platform.bookStateChanged(current_downloaded_book.id, new BookState(true, getState(current_downloaded_book.id)));
	}

	public void setStateChangesListener(DownloadsStateChangesListener listener) {
		stateChangesListener=listener;
	}
	
	public DownloadsStat 
	getStats()
	{
		DownloadsStat result = new DownloadsStat();
		Map<String, doBookInfo> books = downloadsTable.getAll();
		
		for (Map.Entry<String, doBookInfo> b: books.entrySet())
		{
			// State is looked up again by id, so a book removed since getAll is skipped. Each size
			// comes from doBookInfo.getSize.
			DownloadState state = getState(b.getKey());
			if (state==null)
				continue;
			switch (state.state)
			{
				case COMPLETE:
					result.downloadedCount++;
					result.downloadedSize+=b.getValue().getSize();
					break;
				case PROGRESS:
					result.downloadsCount++;
					result.downloadsSize+=b.getValue().getSize();
					break;
				case QUEUE:
					result.queuedCount++;
					result.queuedSize+=b.getValue().getSize();
					break;
			}
		}
		return result;
	}
	
	/**
	 * Works like getStateStrings but returns the DownloadState objects. Unknown ids are omitted.
	 */
	public Map<String, DownloadState> 
	getStates(Vector<String> books_ids)
	{
		Map<String,doBookInfo> all_books=downloadsTable.getAll();
		Map<String,DownloadState> result = new HashMap<String, DownloadState>();
		for (String book : books_ids )
			if (all_books.containsKey(book))
				result.put(book, getState(all_books.get(book)));		
		return result;
	}	

	
	
}
