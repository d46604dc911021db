/*
 * Drives a stack of Task objects through states 0 new, 1 ready, 2 running, 3 frame updated and 4
 * finished, one step per call to tick. Each tick waits while the screen is locked or the app is
 * hidden or unfocused. Otherwise it either polls a suspended top task's isReady, or takes the
 * first applicable step: run onExit on one finished task, onStart on one new task, or update on
 * the top task. Only after the top task completes its frame does it draw through the page-flip
 * layer and reset that task to ready. finishTask, insertTask, removeTask and cancelAll only change
 * states and order, and tick runs the callbacks.
 */
package ralrarex.android.task;

import android.app.KeyguardManager;
import android.content.Context;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.data.ChunkList;
import ralrarex.android.flip.Callback;
import ralrarex.android.flip.PageFlipLayer;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.InputManager;

/**
 * 线程堆栈的管理模块
 * 管理Task线程的执行, 每个Task具备回调函数
 * 当前在显示的只会是一个，执行的堆栈里边
 */
public class TaskRunner implements Runnable {

	/** 堆栈的管理 **/
	private ChunkList stack;

	private boolean suspended;			// 是否暂停
	private boolean exiting;			// 为true时跳过任务更新
	private boolean exitRequested;		// 是否在询问退出
	
	/**
	 * When set, renderAll draws every task in the stack, not just the top one; stack changes set
	 * it and renderAll clears it.
	 */
	private boolean needsRefresh;		// 需要重绘全部任务
	private boolean skipRender;			// 是否需要跳过渲染
	private boolean firstRun;			// 为true时帧结束前先同步画面
	
	private Task activeTask;
	private Thread worker;
	private Task overlay;
	private Task pendingTask;
	
	
	protected TaskRunner() {
		stack = new ChunkList();
		suspended = false;
		needsRefresh = true;		// 需要刷新视图
		skipRender = false;
		firstRun = true;
	}
	
	private void drawOverlay(Canvas2 canvas) {
		
		canvas.setOrigin(0, 0);
		canvas.reset();
		
		try {
			this.overlay.render(canvas);
		} catch (Exception e) {
		}
	}
	
	/** 是否未结束 **/
	public static boolean isActive(Task paramCTask) {
		// Treats every state other than 4 as active, including new tasks that have not started
		// yet.
		return paramCTask.state != 4;
	}
	
	/**
	 * 渲接渲染UI线程， 任务回调的绘制函数这部分
	 */
	public final void renderAll(Canvas2 canvas) {
		
		try {
			// Lower tasks are drawn only after a stack change, while the top task is drawn on
			// every call. Tasks that are new or finished are never drawn, and activeTask names the
			// task being drawn.
			for (int i = 0; i < this.stack.count; i++) {
				Task task = (Task) this.stack.items[i];
				
				// 在需要刷新或者是顶层任务的情况下
				if (this.needsRefresh || i == this.stack.count - 1) {
					try {
						this.activeTask = task;

						if (task.state != 0 && task.state != 4) {
							task.render(canvas);
						}
					} finally {
						this.activeTask = null;
					}
				}
			}
		} catch (Exception e) {
			
		}
		
		// 更新后，就不需要刷新画面
		this.needsRefresh = false;
	}
	
	/** 任务开始运行前的回调 **/
	protected void onBegin() {
	}

	/** 帧更新结束后的回调 **/
	protected void onEnd() {
		// 激活
		final GameCanvas s = GameCanvas.getInstance();
		
		if (this.firstRun) {
			s.syncFrame();
		}
		
		this.firstRun = true;
		
		s.nextFrame();
	}
	
	public final boolean finishTask(Task task) {
		
		// 结束堆栈
		if (this.stack.count != 0) {
			
			// A null argument finishes the top task, which is how finishTop works.
			Task node = task == null ? (Task) this.stack.last() : task;
			node.state = 4;
			this.needsRefresh = true;
			
			// Scans down from the top for the first unfinished task and shows its title. If that
			// task had completed its frame (state 3), it goes back to 1 so tick will run it again.
			if (this.stack.count > 1) {
				GameCanvas s = GameCanvas.getInstance();
                for (int n = this.stack.count - 1; n >= 0; n--) {
                    Task top = (Task) this.stack.items[n];
                    
                    if (top.state != 4) {
                    	
                		// 设置子标题
                		s.setTitle(top.title, top.subtitle);

                		// 唤醒窗口
                		if (top.state == 3) {
                			top.state = 1;
                		}
                		break;
                	}
                }
			}
		}
		
		return true;
	}
	
	public final boolean removeTask(Task task) {
		
		// A task already on the stack is lifted to the top, keeping its state, and every other
		// task is marked finished. A task not on the stack is pushed as new by insertTask, after
		// the existing tasks are marked finished.
		int insertIndex = this.stack.indexOf(task);
		
		// 移除
		if (insertIndex != -1) {
			this.stack.remove(insertIndex);
		}
		
		// 结束其它任务
		for (int i = 0; i < this.stack.count; i++) {
			Task n = (Task) this.stack.items[i];
			n.state = 4;
		}
		
		// 加入到堆栈中
		if (insertIndex == -1) {
			insertTask(null, task);
		} else {
			this.stack.add(task);
			GameCanvas.getInstance().setTitle(task.title, task.subtitle);
		}
		return true;
	}
	
	public final boolean insertTask(Task task, Task new_task) {
		
		// 获取当前序列
		int index = this.stack.indexOf(new_task);
		
		// 移除
		if (index != -1) {
			this.stack.remove(index);
		}
		
		int insertIndex = -1;
		
		// new_task goes directly above task only when task is live and on the stack; otherwise it
		// goes on top.
		if (task != null && task.state != 0 && task.state != 4) {
			insertIndex = this.stack.indexOf(task);
		}
		
		// 不在堆栈中的任务需要重新初始化
		if (index == -1) {
			// A task that is only being moved keeps its state; only one that was absent is reset
			// to 0, so tick will call its onStart.
			new_task.state = 0;
		}
		
		// 加入到堆栈中
		if (insertIndex != -1) {
			this.stack.insert(new_task, insertIndex + 1);
		} else {
			this.stack.add(new_task);
		}
		
		// 更新画面
		this.needsRefresh = true;

		// 是否需要清除标题
		if ((this.stack.count == 1) || ((Task) this.stack.items[0]).state == 4) {
			// The title is cleared when the new task is alone or the bottom task is finished, then
			// replaced with the title of whatever task is now on top.
			GameCanvas.getInstance().setTitle("", "");
		}

		// 顶层任务
		Task top = peekTask();
		
		// 设置子标题
		GameCanvas.getInstance().setTitle(top.title, top.subtitle);
		
		// 绑定生命周期
		new_task.runner = this;
		return true;
	}
	
	public final Task getTask(int index) {
		return (Task) this.stack.items[index];
	}

	/** 暂停当前资源加载 **/
	public void pause() {
		// While suspended, tick only asks the top task's isReady until it returns true; the flip
		// layer is also told to start, and a redraw is requested.
		this.suspended = true;
		
		GameCanvas s = GameCanvas.getInstance();
		
		final PageFlipLayer flipper = s.getFlipLayer();
		// 通知卷翻移动动画
		if (flipper != null) {
			flipper.dispatchStart();
		}
		s.requestRedraw();
	}
	
	public final boolean pushTask(Task task) {
		return insertTask(null, task);
	}

	/** 结束顶层任务 **/
	public final boolean finishTop() {
		return finishTask(null);
	}

	/**
	 * 执行线程回调事件
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public final boolean tick() throws IOException, InterruptedException {
		
		// 激活
		final GameCanvas view = GameCanvas.getInstance();
		final IApplication app = IApplication.getInstance();

		// 任务栈为空
		if (this.stack.count == 0) {
			return true;
		}
		else if (app.isQuitRequested()) {
			// A quit request empties the stack without calling any onExit.
			this.stack.clear();
			return true;
		}
		
		// 获取输入管理器
		InputManager input = InputManager.getInstance();
		
		// 判断是否需要等待键锁
        final KeyguardManager keyguardManager = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);

        // 锁屏或应用不在前台时等待
        if ((keyguardManager.inKeyguardRestrictedInputMode()) || (!app.isForeground()))
        {
        	// Input buffered while locked or in the background is dropped, and the 100 ms sleep
        	// keeps the caller's loop from spinning.
        	input.clear();
            IApplication.sleep(100);
            return true;
        }
        	
        // 没有焦点时等待
        if (!app.hasWindowFocus())
        {
            IApplication.sleep(100);
            return true;
        }

		// 更新输入管理器
		input.poll();
    
		// 获取翻页层
		PageFlipLayer flipper = view.getFlipLayer();
		
		// 暂停环境
		if (this.suspended) {
			
			Task top = (Task) this.stack.last();
			try {
				this.activeTask = top;
				
				// Nothing but this check runs while suspended, and no frame is drawn.
				if (top.isReady()) {
					this.suspended = false;
				}
			} finally {
				this.activeTask = null;
			}
		}
		
		else {
			/// 释放任务堆栈上的资源
			for (int i = this.stack.count - 1; i >= 0; i--) {
				
				// Scanning from the top, only the first finished task is handled per tick. If its
				// onExit changes its state away from 4, it stays on the stack.
				Task task = (Task) this.stack.items[i];
				
				// 销毁最上位的已结束任务
				if (task.state == 4) {
					
					try {
						this.activeTask = task;
						
						task.onExit();
						
						// 是否具备从栈中删除
						if (task.state == 4) {
							this.stack.remove(i);
						}
					} finally {
						this.activeTask = null;
					}

					// 已经执行完成，则更新滚动层
					if (flipper != null) {
						// Pending callbacks of the flip layer's children fire after each stack
						// change, before the tick returns false.
						final Vector children = flipper.getChildren();
						
						for (int j = 0; j < children.size(); j++) {
							Callback callback = (Callback) children.elementAt(j);
							if (callback.isPending()) {
								callback.fire();
							}
						}
					}
					
					view.requestRedraw();
					
					// 已经更新堆栈完成, 退出
					return false;
				}
			}

			/// 集中初始化资源模块
			for (int j = 0; j < this.stack.count; j++) {
				
				Task task = (Task) this.stack.items[j];
				
				// 初始化一个新的任务
				if (task.state == 0) {
					
					// Input stays disabled while onStart runs and is re-enabled in finally even if
					// onStart throws. A task still at 0 afterwards becomes ready, and only the
					// lowest new task is started per tick.
					app.setInputEnabled(false);
					
					try {
						this.activeTask = task;
						task.onStart();
						
						if (task.state == 0) {
							task.state = 1;
						}
					} finally {
						app.setInputEnabled(true);
						this.activeTask = null;
					}
					
					// 激活画面的滚动板
					if (flipper != null) {
						
						final Vector children = flipper.getChildren();
						
						for (int k = 0; k < children.size(); k++) {
							Callback callback = (Callback) children.elementAt(k);
							if (callback.isPending()) {
								callback.fire();
							}
						}
					}
					
					view.requestRedraw();
					return false;
				}
			}
			
			/// 控制资源模块
			if (this.pendingTask != null) {
				if (this.worker == null && this.pendingTask != null) {
					try {
						this.pendingTask.onExit();
					} catch (Exception localException2) {
					}
				}

				this.pendingTask = null;
				
				// 调用界面的初始化函数
				if (this.pendingTask != null) {
					try {
						this.pendingTask.onStart();
					} catch (Exception localException3) {
					}
				}
			}
			
			// 是否具备关闭请求
			if (app.isQuitRequested()) {
				this.stack.clear();
				return true;
			}
			
			// 询问是否结束游戏
			if (this.exitRequested) {
				
				// 弹出询问框架
				Dialog dialog = new Dialog(3, "确认");
				dialog.setMessage("结束游戏");
				// show blocks until the dialog closes. A result of 4 marks every task finished, so
				// later ticks call their onExit one by one until the stack is empty.
				int action = dialog.show(); // 阻塞事件

				this.exitRequested = false;
				// 返回4时结束所有任务
				if (action == 4) {
					cancelAll();
					return true;
				}
			}
			
			/// 进行滚动控制模块			
			if (flipper != null) {
				flipper.flipNext();
			}
			
			if (flipper != null) {
				flipper.layoutChildren();
			}
			
			if (flipper != null) {
				flipper.flipNext();
			}

			/// 执行线程事件
			// 仅仅更新顶层界面...
			if (!this.exiting) {
				
				// 重置其它任务的运行次数 runCount
				for (int i = 0; i < (this.stack.count - 1); i++) {
					
					((Task) this.stack.items[i]).runCount = 0;
				}
				
				// Lower tasks have runCount zeroed above, so only the top task counts consecutive
				// updates. A ready top task triggers onBegin and becomes running. While it is
				// running, each tick calls update once and returns false; update returning true
				// ends the frame with state 3, unless update changed the state itself.
				Task top = (Task) this.stack.last();
				if (top.state == 1) {
					onBegin();
					top.state = 2;
				}
				
				// 运行状态的任务
				if (top.state == 2) {
					
					try {
						this.activeTask = top;
						
						// 更新完成后标记本帧结束
						if (top.update() && top.state == 2) {
							top.state = 3;
						}
						
					} finally {
						this.activeTask = null;
					}
					
					top.runCount++;

					return false;
				}
			}
			
			// 触发帧结束事件
			onEnd();

			// Reached only once the top task has completed its frame, or when exiting skips
			// updates, so onEnd and drawing run at most once per completed update.
			if (flipper != null) {
				flipper.flipNext();
			}
			
			if (flipper != null) {
				flipper.dispatchStart();
			}
			
			/// 绘制代码
			if (!this.skipRender) {
				if (flipper != null) {
					flipper.prepareFrame();
				}
				
				// Draws in this order: front pass, children, overlay (with origin reset to 0,0),
				// back pass, debug bounds. The canvas is unlocked only if it was obtained.
				Canvas2 canvas2d = view.lockCanvas();
		
				if (canvas2d != null) {
					
					// 从前到后的遍历
					if (flipper != null) {
						flipper.dispatchFrontDraw(canvas2d);
					}
					
					// 绘制所有的内容
					if (flipper != null) {
						flipper.drawChildren(canvas2d);
					}
					
					// 绘制覆盖内容
					if (this.overlay != null) {
						drawOverlay(canvas2d);
					}
					
					// 从后到前的遍历
					if (flipper != null) {
						flipper.dispatchBackDraw(canvas2d);
					}
					
					if (flipper != null) {
						flipper.drawDebugBounds(canvas2d);
					}
					
					view.unlockCanvas();
				}
			}
			
			Task top = (Task) this.stack.last();
			if (top.state != 0 && top.state != 4) {
				// Puts the top task back to ready, so the next tick runs onBegin and update again.
				top.state = 1;
			}

			this.skipRender = false;

			// 检测是否重置界面
			if (app.isQuitRequested()) {
				this.stack.clear();
			}

			if (flipper != null) {
				flipper.flipNext();
			}

			// true tells the caller a full frame was finished.
			return true;
		}
		
		return false;
	}


	public final void requestRefresh() {
		this.needsRefresh = true;
	}

	public final int getCount() {
		return this.stack.count;
	}

	// 获取现在运行的Task
	public final Task peekTask() {
		// Returns null on an empty stack; insertTask calls it right after adding, so there it is
		// never null.
		return this.stack.count == 0 ? null : (Task) this.stack.last();
	}

	/** 请求询问退出 **/
	public final void requestExit() {
		this.exitRequested = true;
	}

	public final boolean isExitRequested() {
		return this.exitRequested;
	}
	
	/** 结束所有任务 **/
	public final boolean cancelAll() {
		// Only marks the tasks finished; tick later removes them, one per call, after their
		// onExit.
		for (int i = 0; i < stack.count; i++) {
			Task tmp = (Task) this.stack.items[i];
			tmp.state = 4;
		}
		
		return true;
	}
	
	public final Task currentTask() {
		// During a callback this is the task being called; otherwise it is the top task.
		return this.activeTask == null ? peekTask() : this.activeTask;
	}
	
	@Override
	public void run() {
		Task old = this.pendingTask;
		
		// Redraws pendingTask, plus any overlay, about every 50 ms while pendingTask is set. It
		// then calls onExit on the task that was pending at the start and clears worker, and
		// exceptions from drawing are swallowed.
		while (this.pendingTask != null) {
			try {
				
				// 进行窗口绘制
				final GameCanvas view = GameCanvas.getInstance();
				Canvas2 g = view.lockCanvas();
				
				// 绘制内容
				this.pendingTask.render(g);
				
				if (this.overlay != null) {
					drawOverlay(g);
				}
				
				view.unlockCanvas();
				
				// 休眠50ms
				Thread.sleep(50L);
			} catch (Exception localException1) {
			}
		}
		
		// 结束时调用原任务的退出回调
		if (old != null) {
			try {
				old.onExit();
			} catch (Exception localException2) {
			}
		}
		
		this.worker = null;
	}
}
