/*
 * Lets the user pick a face-in-hole template from a grid, sets it up in the editor's face-in-hole
 * view over the user's photo, and on confirmation queues itself and turns the view's geometry into
 * a StickerFilter preset. A grid click may first drop an earlier face-in-hole service from the
 * queue and reprocess the image, then prepareFaceInHole runs from the processing callback. The
 * OK/cancel listener feeds slider values into the view and keeps them in the brightness, hue,
 * saturation and temperature fields. getFilterPreset reads the view's positions and the chosen
 * template path to build the filter, which is cached until onOK clears it.
 */
package com.zentenia.service;

import android.graphics.Bitmap;
import android.util.Log;

import com.zentenia.app_photoeditor.ChooseProcessingActivity;
import com.zentenia.core.AllocationMemory;
import com.zentenia.core.Filter;
import com.zentenia.core.Image2;
import com.zentenia.core.ImageProcessing;
import com.zentenia.core.Preset;
import com.zentenia.core.ProcessingCallback;
import com.zentenia.core.Utils;
import com.zentenia.core.filters.StickerFilter;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.IPanel;
import com.zentenia.panels.LauncherItemView;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.bars.BarTypes;
import com.zentenia.panels.fragment.grid.GridPagerPanel;
import com.zentenia.panels.okcancel.IOkCancelListener;
import com.zentenia.panels.okcancel.OKCancelBarsPanel;
import com.zentenia.panels.okcancel.OKCancelPanel;
import com.zentenia.service.base.IService;
import com.zentenia.service.base.ServicesManager;
import com.zentenia.views.FaceInHoleView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FaceInHoleService extends ShapeService {
	/**
	 * Cached result of getFilterPreset; null means the next call rebuilds it from the view.
	 */
	private StickerFilter filter;
	/**
	 * Item count of the FaceInHole button panel, taken after each pick; onOK goes up a panel level
	 * only when it exceeds one.
	 */
	private int categoryCount = 0;
	private String faceInHoleName;
	
	/**
	 * Slider-driven adjustments; the defaults match the slider formulas in onChange at their
	 * neutral positions.
	 */
	private float brightness = 1;
	private float hue = 0;
	private float saturation = 1;
	private float temperature = 0;
	
	public FaceInHoleService(ChooseProcessingActivity chooseProcessing,
			PanelManager panelManager, String action, String actionGroup) {
		super(chooseProcessing, panelManager, action, actionGroup);
	}

	/**
	 * Handles a template pick from the grid, with path being the template file and lock telling
	 * whether the item needs a purchase.
	 */
	final GridPagerPanel.OnGridItemClickListener onGridItemClickListener = new GridPagerPanel.OnGridItemClickListener() {
		@Override
		public void onClick(final String path,
				final LauncherItemView item, final boolean lock) {
			
			// set callback to prepare service when our image with faces is ready
			chooseProcessing.setOnProcessingCallback(new ProcessingCallback() {
				@Override public void onStart() {}
				@Override public void onSuccess(String outFileName) {
					prepareFaceInHole(path, item, lock);
				}
				@Override public void onFail(Throwable error) {}
				@Override public void onCancelled() {}
				@Override public void onBitmapCreated(Bitmap bitmap) {}
				@Override public void onBitmapCreated(Image2 bitmap) {}
				@Override public void onBitmapCreatedOpenCV() {}
			});
		
			// check if we have active service of same type in service queue 
			boolean needProcessing = false;
			List<IService> services = ServicesManager.getServicesQueue();
			// Only the first queued service in the faceinhole action group is removed, and the
			// loop stops there. Reprocessing then gives a photo without that earlier result.
			for (int i = 0; i < services.size(); i++) {
				if (services.get(i).getActionGroup().equals("faceinhole")) {
					services.remove(i);		
					needProcessing = true;
					break;
				}
			}
			
			if (needProcessing) { // processing need - wait for it in callback
				chooseProcessing.processImage();
			} else { // prepare service now
				prepareFaceInHole(path, item, lock);
			}			
		}
	};
	
	/**
	 * Builds the template image, loads template and photo into the view, records purchase data and
	 * opens the OK/cancel panel.
	 */
	private void prepareFaceInHole(final String path,
			final LauncherItemView item, final boolean lock) {
		try {
			// Clearing the callback keeps later processing runs from preparing the template again.
			chooseProcessing.setOnProcessingCallback(null);
			
	        chooseProcessing.enableFaceInHole();

			faceInHoleName = path;
			
			
			// For /x/t.jpg this gives /x/t-alpha.png, with mask /x/t-mask.png and output /x/t.png.
			// A path without .jpg is left unchanged.
			String alphaFileName = faceInHoleName.replace(".jpg", "-alpha.png");
			if (alphaFileName.endsWith("-alpha.png")) {
				File file = new File(alphaFileName);
				if (file.exists()) {
					File fileResult = new File(faceInHoleName.replace(".jpg", ".png"));
					// The native merge of image, alpha and mask runs only while /x/t.png is
					// absent, so later picks reuse it.
					if (!fileResult.exists()) {
						//  RUN NATIVE ADD ALPHA CHANNEL
						AllocationMemory.addAlphaChannel(faceInHoleName, faceInHoleName.replace(".jpg", "-alpha.png"), faceInHoleName.replace(".jpg", "-mask.png"), faceInHoleName.replace(".jpg", ".png"));
						File fileRes = new File(faceInHoleName.replace(".jpg", ".png"));
						// If the merge wrote no file, an analytics event names the missing output,
						// but the name still switches to .png below.
						if (!fileRes.exists()) {
							Utils.reportFlurryEvent("addAlphaChannelFailed", faceInHoleName.replace(".jpg", ".png"));
						}
					}					
					faceInHoleName = faceInHoleName.replace(".jpg", ".png");
				}
			}
						
			// The four hole values are logged and passed with the photo so the view can place it
			// in the hole.
			double[] hole = ImageProcessing.defineHole(faceInHoleName);
			Log.d("FaceInHole", "hole = " + hole[0] + " " + hole[1] + " " + hole[2] + " " + hole[3]);
       
			chooseProcessing.faceInHole.addFaceInHole(faceInHoleName);
			// Uses the processed temp file when it is ready, otherwise the first original file.
			if (chooseProcessing.faceInHoleProcessedFileReady) {
				chooseProcessing.faceInHole.addPhoto(chooseProcessing.getTempProcessedFileName2(),hole);
			} else {
				chooseProcessing.faceInHole.addPhoto(chooseProcessing.originalFileNames.get(0),hole);		
			}
			
			stickerProductIds = item.getProductIds();
			// The event carries the template path relative to the assets/sd folder under the app's
			// external files directory.
			Utils.reportFlurryEvent("FaceInHoleChoosed", path.replace(chooseProcessing.getExternalFilesDir(null).toString() + "/assets/sd/",""));
			
			chooseProcessing.hideRemoveAdsButton();
			
			//setCurrent own service
			ServicesManager.instance().setCurrentService(FaceInHoleService.this);
			
			//hide grid
			chooseProcessing.hideGrid();

			// Product ids are kept only for locked picks. With null, onLocked skips the purchase
			// check and confirms at once.
			if (!lock) {
				stickerProductIds = null;
			}
			
			//Show cool control
			IPanel ps = panelManager.getPanel("OKCancelFaceInHole");
			if (ps != null) {
				OKCancelBarsPanel barsPanel = (OKCancelBarsPanel) ps;
				// The color bar is hidden, leaving the other adjustment bars.
				barsPanel.hideColorBar();
				
				// The panel shows as locked only when the item itself is locked and the pick came
				// with lock set.
				if (item.locked && lock) {
					((OKCancelPanel) ps).setLocked(true);
				} else {
					((OKCancelPanel) ps).setLocked(false);
				}
					
				if (((ButtonPanel)panelManager.getPanel("FaceInHole")).getItems().size() != 1) {
					ps.setRootPanel(panelManager.getCurrPanel());
					panelManager.ShowPanel("OKCancelFaceInHole", panelManager.getCurrPanel());
				} else {
					ps.setRootPanel(panelManager.getCurrPanel());
					panelManager.ShowPanel("OKCancelFaceInHole", panelManager.getCurrPanel());
				}
			}

			// Recorded for onOK, which leaves the category level only when there is more than one
			// item.
			categoryCount = ((ButtonPanel)panelManager.getPanel("FaceInHole")).getItems().size();
		} catch (NullPointerException e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Shows the template grid for the FaceInHole button panel with the pick handler above, and
	 * hides it when the panel hides.
	 */
	ButtonPanel.OnStateListener onStateListener = new ButtonPanel.OnStateListener() {
		@Override
		public void onShow(List<LauncherItemView> items) {
			try{
				chooseProcessing.showGrid(
						(ButtonPanel) panelManager.getPanel("FaceInHole"),
						getActionGroup(), items, onGridItemClickListener);
			} catch (ClassCastException e){
				e.printStackTrace();
			}
		}

		@Override
		public void onHide() {
			chooseProcessing.hideGrid();
		}
	};

	@Override
	public IOkCancelListener getOkCancelListener() {
		return new IOkCancelListener() {

			@Override
			public void onStop(Object... args) {
			}

			@Override
			public void onShow() {
				// Resets the sliders each time the OK/cancel panel opens.
				IPanel ps = panelManager.getPanel("OKCancelFaceInHole");
				if (ps != null) {
					OKCancelBarsPanel barsPanel = (OKCancelBarsPanel) ps;
					barsPanel.setToDefaultValues();
				}
			}

			@Override
			public void onOK() {
				Utils.reportFlurryEvent("Action", "Sticker");
				Log.d("FaceInHole", "onOK()");
				// Clearing the cached filter makes the next getFilterPreset rebuild it from the
				// view's current placement.
				filter = null;
				
				// Add service in queue
				ServicesManager.addToQueue(self());
				
				chooseProcessing.processImage();

				if (categoryCount > 1) {
					panelManager.upLevel();
				}
				
				chooseProcessing.hideGrid();
			}
			@Override
			public void onRestore() {
			}
			
			@Override
			public void onLocked(boolean locked) {
				// Buying is asked only when locked and at least one product id exists. Owning any
				// one listed id unlocks the item.
				if (locked && stickerProductIds != null 
						&& stickerProductIds.size() != 0) {
					boolean needByu = true;
					if (stickerProductIds != null) {
						for (String p : stickerProductIds) {
							boolean purch = ChooseProcessingActivity.isItemPurchased(chooseProcessing, p);
							if (purch) {
								needByu = false;
								break;
							}
						}
					}
					
					if (needByu) {
						chooseProcessing.showBuyDialog(stickerProductIds);
					} else {
						onOK();
						panelManager.upLevel();
					}
				} else {
					onOK();
					panelManager.upLevel();
				}
			}

			@Override
			public void onCancel() {
				// Leaves face-in-hole mode without queuing the service.
				chooseProcessing.disableFaceInHole();
				panelManager.upLevel();
			}

			@Override
			public void onChange(Object... args) {
				try {
					// args holds the bar tag, bar type and progress in that order. A different
					// type ends in the ignored ClassCastException.
					int tag = (Integer) args[0];
					BarTypes type = (BarTypes) args[1];
					int progress = (Integer) args[2];
					
					if (tag == 0 && type == BarTypes.OPACITY) {
						if (chooseProcessing.faceInHole != null) {
							// Progress 60 gives (60 + 40) / 100 = 1.0, the neutral brightness.
							brightness = (((float)progress) + 40) / 100;
							chooseProcessing.faceInHole.setBrightness(brightness);
						}
					}

					if (tag == 1 && type == BarTypes.OPACITY) {
						if (chooseProcessing.faceInHole != null) {
							// Progress 180 gives hue 0, so the bar spans degrees around zero.
							hue = (((float)progress)) - 180 ;
							chooseProcessing.faceInHole.setHue(hue);
						}
					}

					if (tag == 2 && type == BarTypes.OPACITY) {
						if (chooseProcessing.faceInHole != null) {
							// Progress 100 gives saturation 1.0.
							saturation = ((float)progress) / 100;
							chooseProcessing.faceInHole.setSaturation(saturation);
						}
					}

					if (tag == 3 && type == BarTypes.OPACITY) {
						if (chooseProcessing.faceInHole != null) {
							// Progress 100 gives temperature 0, and progress 0 gives -1.0.
							temperature = ((float)progress - 100) / 100;
							chooseProcessing.faceInHole.setTemperature(temperature);
						}
					}
					
				} catch (ClassCastException e) {

				}
			}

			@Override
			public void onChangeFromUser(Object... args) {
			}
		};
	}
	
	@Override
	public ButtonPanel.OnStateListener getOnStateListener() {
		return onStateListener;
	}

	@Override
	public ArrayList<Preset> getFilterPreset() {
		
		Log.d("FaceInHole", "getFilterPreset"); 
		       
        ArrayList<Preset> PresetArray = new ArrayList<Preset>();

	        if (filter != null){
	            ArrayList<Filter> FilterArray = new ArrayList<Filter>();
	            FilterArray.add(filter);
	            Filter[] f = new Filter[FilterArray.size()];
	            FilterArray.toArray(f);
	            Preset preset = new Preset();
	            preset.setFilters(f);
	            PresetArray.add(preset);
	        }else{
		        if (chooseProcessing != null){
			        
		        	FaceInHoleView.Img ImgPhoto = chooseProcessing.faceInHole.getPhoto();
		        	FaceInHoleView.Img ImgWithHole = chooseProcessing.faceInHole.getFaceInHole();
		        	
		        	double minX = ImgWithHole.getMinX();
		        	double minY = ImgWithHole.getMinY();
		        	double maxX = ImgWithHole.getMaxX();
		        	double maxY = ImgWithHole.getMaxY();
		        	Log.d("FaceInHole", "minX = " + minX + " minY = " + minY + " maxX = " + maxX + " maxY = " + maxY); 
		        	
		        	// Photo center as a fraction of the template's scaled size, measured from the
		        	// template's min corner. Center x 300, minX 100, scaled width 400 gives 0.5.
		        	double photoX = (ImgPhoto.getCenterX() - minX) / ImgWithHole.getScaledWidth();
		        	double photoY = (ImgPhoto.getCenterY() - minY) / ImgWithHole.getScaledHeight();
		        	Log.d("FaceInHole", "ImgPhoto.getWidth() = " + ImgPhoto.getWidth() + " ImgPhoto.getHeight() = " + ImgPhoto.getHeight()); 
		        	Log.d("FaceInHole", "ImgPhoto.getCenterX() = " + ImgPhoto.getCenterX() + " photoX = " + photoX); 
		        	Log.d("FaceInHole", "ImgPhoto.getCenterY() = " + ImgPhoto.getCenterY() + " photoY = " + photoY);
		        	Log.d("FaceInHole", "ImgPhoto.getScaleX() = " + ImgPhoto.getScaleX() + " ImgPhoto.getScaleY() = " + ImgPhoto.getScaleY());
		        	Log.d("FaceInHole", "ImgPhoto.getRealScaleX() = " + ImgPhoto.getRealScaleX() + " ImgPhoto.getRealScaleY = " + ImgPhoto.getRealScaleY());
		        	Log.d("FaceInHole", "ImgPhoto.getScaledWidth() = " + ImgPhoto.getScaledWidth() + " ImgPhoto.getScaledHeight() = " + ImgPhoto.getScaledHeight()); 
		        	
		        	// Photo scale relative to the template's scale, times the photo's source
		        	// width. Scales 0.5 and 0.25 with width 800 give 1600.
		        	double stickerScaleW = ImgPhoto.getScaleX() / ImgWithHole.getScaleX() * ImgPhoto.getSrcWidth();
		        	double stickerScaleH = ImgPhoto.getScaleY() / ImgWithHole.getScaleY() * ImgPhoto.getSrcHeight();
		        	Log.d("FaceInHole", "ImgWithHole.getScaledWidth() = " + ImgWithHole.getScaledWidth() + " ImgWithHole.getScaledHeight() = " + ImgWithHole.getScaledHeight());
		        	Log.d("FaceInHole", "stickerScaleW = " + stickerScaleW + " stickerScaleH = " + stickerScaleH); 
		        	
		        	double stickerAngle = ImgPhoto.getAngle();
		        	
					filter = new StickerFilter();
					// The filter stores the template path relative to the assets/sd folder.
					filter.setPath(faceInHoleName.replace(chooseProcessing.getExternalFilesDir(null).toString() + "/assets/sd/",""));			
					
					filter.setX(photoX);
					filter.setY(photoY);
					filter.setScaleH(stickerScaleH);
					filter.setScaleW(stickerScaleW);
					filter.setAngle(stickerAngle);
					// Alpha 255 is full opacity. Of the four slider values, brightness is the one
					// copied into the filter.
					filter.setAlpha(255);
					filter.setColor(0);
					filter.setBrightness(brightness);
					filter.setReverseBlend(true);
		            
					ArrayList<Filter> FilterArray = new ArrayList<Filter>();
		            FilterArray.add(filter);
		            Filter[] f = new Filter[FilterArray.size()];
		            FilterArray.toArray(f);
		            Preset preset = new Preset();
		            preset.setFilters(f);
		            PresetArray.add(preset);
		        } 
	        }
        
        return PresetArray;
	}

}
