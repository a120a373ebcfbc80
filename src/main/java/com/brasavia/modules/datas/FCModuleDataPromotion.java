/*
 * Promotion module with one element, whose header title is Promo.PromoTitle. downloadAnimation
 * fetches the zip at Promo.Animation into the "Promo" cache on a background thread, extracts its
 * file entries into that same directory, deletes the archive, and then tells the mosaic button to
 * animate. animationIsPresent reads the result from disk alone, so a finished extraction is
 * detected even after a restart. The static downloading flag is shared by every instance, and the
 * last button handed in is the one notified.
 */
package com.brasavia.modules.datas;

import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.datalink.FCModuleDataLinkPromotion;
import com.brasavia.modules.views.FCModuleView;
import com.brasavia.mosaicButtons.FCMosaicBtnPromotion;
import com.brasavia.mosaicButtons.FCMosaicButton;
import com.brasavia.utils.FCFileProxy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

public class FCModuleDataPromotion extends FCModuleData {
	/**
	 * Set before the worker thread starts and cleared in its finally block. While it is true,
	 * calls only update the button to notify.
	 */
	public static volatile boolean downloading = false;
	/**
	 * Holds the last non-null button passed to downloadAnimation.
	 */
	private FCMosaicBtnPromotion mosaicBtn;
	
	public FCModuleDataPromotion() {
		
	}

	private String cache() {
		return "Promo";
	}
	
	@Override
	public int elementCount() {
		return 1;
	}

	@Override
	public FCMosaicButton instanciateMosaicButton() {
		FCMosaicBtnPromotion newButton = new FCMosaicBtnPromotion(FCFoloBoxController.instance.appContext);
		newButton.moduleData = this;
		newButton.moduleLink = generateRandomLink();
		newButton.moduleLink.moduleData = this;
		return newButton;
	}

	@Override
	public FCMosaicButton instanciateMosaicButton(FCModuleDataLink link) {
		// Promotion buttons come only from the no-argument variant.
		return null;
	}

	@Override
	public FCModuleDataLink generateRandomLink() {
		FCModuleDataLinkPromotion dl = new FCModuleDataLinkPromotion();
		dl.moduleData = this;
		return dl;
	}

	@Override
	public FCModuleView instantiateModuleView() {
		return (FCModuleView) FCFoloBoxController.instance.appContext.getLayoutInflater().inflate(R.layout.fcmodule_promo, null);
	}
	
	@Override
	public String headerName() {
		// Empty when Promo or PromoTitle is missing.
		String result = "";
		try {
			result = datas().getJSONObject("Promo").getString("PromoTitle");
		}
		catch(JSONException e)  {}
		return result;
	}
	
	@Override
	public int headerIcon() {
		return R.drawable.cmn_module_header_promotion;
	}

	public boolean animationIsPresent() {
		boolean result = false;
		//The animation is only ready once the archive has been extracted and removed
		if(FCFileProxy.fileExists("animation.zip", this.cache()) == false) {
			// Example: if the zip is still present (downloaded but not yet extracted), the result
			// is false. A directory with extracted files and no zip gives true; an empty or
			// missing directory gives false.
			File directory = FCFileProxy.getFile("", this.cache());
			
			if(directory.exists() == true && directory.isDirectory()) {
				String[] files = directory.list();
				
				if(files.length > 0) {
					result = true;
				}
			}
		}
		return result;
	}
	
	public String getAnimationDirectory() {
		return FCFileProxy.getPath("", this.cache());
	}
	
	private boolean isInsideCache(String filename) throws IOException {
		// Canonical paths resolve ".." and links. The separator is appended so that a sibling such
		// as "Promo2" does not count as inside "Promo". For example, an entry "../x" resolves
		// outside the cache and is rejected.
		String base = FCFileProxy.getFile("", cache()).getCanonicalPath();
		String target = FCFileProxy.getFile(filename, cache()).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	
	public void downloadAnimation(FCMosaicBtnPromotion mosaicBtn) {
		// Passing null keeps the previously stored button, so it is still notified.
		if(mosaicBtn != null) {
			this.mosaicBtn = mosaicBtn;
		}
		if(downloading == false) {
			downloading = true;
			Thread downloadThread = new Thread() {
				public void run() {
					try {
						String surl = datas().getJSONObject("Promo").getString("Animation");
						URL url = new URL(surl);
						URLConnection connexion = url.openConnection();
				        
				        connexion.connect();
				        
				        InputStream input = new BufferedInputStream(url.openStream());
				        OutputStream output = FCFileProxy.getFileOutputStream("animation.zip", cache());
				        
				        // Copies the response to animation.zip through a 1 KB buffer.
				        byte data[] = new byte[1024];
				        int count;
	
				        while((count = input.read(data)) != -1) {
				            output.write(data, 0, count);
				        }
	
				        output.flush();
				        output.close();
				        input.close();
				        
				        String animationPath = FCFileProxy.getPath("animation.zip", cache());
				        if(animationPath != null) {
					        InputStream is = new FileInputStream(animationPath);
					        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
					        ZipEntry ze;
					        while ((ze = zis.getNextEntry()) != null) {
					            String filename = ze.getName();
	
					            // Directory entries are skipped; only file entries are written.
					            if (ze.isDirectory()) {
					               continue;
					            }
					            
					            if (isInsideCache(filename) == false) {
					            	// Entries that resolve outside the cache are dropped without
					            	// stopping extraction.
					            	continue;
					            }
					            
					            FileOutputStream fout = FCFileProxy.getFileOutputStream(filename, cache());
					            
					            if(fout != null) {
					            	while ((count = zis.read(data)) != -1) {
						            	fout.write(data, 0, count);
						            }
					            	
						            fout.close();
						            zis.closeEntry();
					            }
					            else {
					            	// A missing output stream aborts the whole extraction. The
					            	// archive is then kept, so animationIsPresent stays false.
					            	throw(new IOException());
					            }
					        }
					        is.close();
					        
					        // Removing the archive is what lets animationIsPresent report true.
					        FCFileProxy.deleteFile("animation.zip", cache());
				        }
				        else {
				        	throw(new IOException());
				        }

				        downloading = false;
				        if(FCModuleDataPromotion.this.mosaicBtn != null && FCFoloBoxController.instance != null) {
							// Success and failure notify the button the same way. The only
							// difference is that on failure the flag is cleared after this call.
							FCModuleDataPromotion.this.mosaicBtn.animate(FCFoloBoxController.instance,false,false);
						}
					}
					catch(JSONException | IOException e) {
						if(FCModuleDataPromotion.this.mosaicBtn != null && FCFoloBoxController.instance != null) {
							FCModuleDataPromotion.this.mosaicBtn.animate(FCFoloBoxController.instance,false,false);
						}
					}
					finally {
						// Cleared whatever ended the download, and after a failed one's button is told, so
						// that its next animate, not this one, starts the download again
						downloading = false;
					}
				}
			};

			// The method returns at once; the button learns the outcome from the worker thread.
			downloadThread.start();
		}
	}
}
