package ralrarex.android.task;

import java.io.IOException;

import ralrarex.android.flip.Job;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.GameCanvas;

/**
 * 由 TaskRunner 调度的任务
 */
public abstract class Task implements Job {
	
    /** 管理此任务的调度器 **/
    protected TaskRunner runner;
    private int id;
    /** 任务状态: 0 新建, 1 待运行, 2 运行中, 3 本帧更新完成, 4 已结束 **/
    protected int state;
    protected int runCount;
    protected String title = "";
    protected String subtitle = "";
    
	public Task(int id) {
		this.id = id;
	}
	
	/**
	 * 绘制函数
	 */
	public abstract void render(Canvas2 canvas);

	/**
	 * target is placed directly above this task in the runner's stack. With no runner nothing
	 * happens, but true is still returned.
	 */
	public final boolean switchTo(Task target) {
		if(this.runner != null) {
			this.runner.insertTask(this, target);
		}
		return true;
	}
	
	/**
	 * 任务开始时的回调
	 */
	public abstract boolean onStart();
	
	/**
	 * 每帧更新的回调
	 * @return 为true时本帧更新完成
	 */
	public abstract boolean update() throws IOException, InterruptedException;
	
	/**
	 * 任务结束时的回调
	 */
	public abstract boolean onExit();
	
	/**
	 * 暂停期间等待资源重新加载
	 * @return 为true时结束暂停
	 */
	public abstract boolean isReady();
	
	
	
	/**
	 * 设置当前任务的标题
	 * @param title
	 * @param subtitle
	 */
	public final void setStatus(String title, String subtitle) {
		// Ignored unless the task is bound to a runner and not finished; title and subtitle stay
		// unchanged then.
		if((this.runner == null ? false : TaskRunner.isActive(this))) {
			this.title = title;
			this.subtitle = subtitle;
			
			GameCanvas.getInstance().setTitle(title, subtitle);
		}
	}

	/**
	 * 结束任务执行
	 * @return 总是返回true
	 */
	public final boolean finish() {
		// This only marks the task finished (state 4). The runner calls onExit and removes it on a
		// later tick.
		if (this.runner != null) {
			this.runner.finishTask(this);
		}
		
		return true;
	}
	
	/**
	 * 获取当前任务的Id
	 * @return 任务的Id
	 */
	public final int getId() {
		return this.id;
	}
}
